/*
 * Binds MainOption items to rows of a list or grid, choosing one of two row layouts from a layout
 * flag fixed at construction. getView inflates a row only when no recycled view is supplied, and
 * caches the row's child views in a ViewHolder stored as the view tag. On every call it writes the
 * option's icon, title and subtitle. In list rows it then restyles the check mark, background,
 * typeface and text colour from the option's extra value, its title compared with string
 * resources, and flags read from SettingsStore. Grid rows skip that restyling and instead show or
 * hide a tinted state indicator driven by the option's badge count.
 */
package com.pelrelio.parent;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.component.AdjustTextView;
import com.pelrelio.sync.PhoneList;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class MainOptionAdapter extends ArrayAdapter<MainOption> {

    /**
     * Selects the row layout: 0 inflates mainoption_item with a CheckedTextView, and any other
     * value inflates mainoption_griditem with an AdjustTextView and a state icon.
     */
    private final int layoutType;


    /**
     * Passes 0 as the item resource to ArrayAdapter; this works only because getView below
     * inflates its own layouts and never calls the inherited getView.
     */
    public MainOptionAdapter(Context context, int layoutType, ArrayList<MainOption> mainOpcList) {
        super(context, 0, mainOpcList);
        this.layoutType = layoutType;
    }

    /**
     * Reports two pools of recyclable views, but one adapter instance only ever inflates the
     * single layout chosen by layoutType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Child views of one row, kept in the row's tag so a recycled row skips findViewById. List
     * rows fill checkedText, defaultBackground and defaultTypeface and leave adjustText and
     * stateIcon null. Grid rows do the opposite. getView relies on these nulls to decide which
     * styling blocks run.
     */
    private static class ViewHolder {
        CheckedTextView checkedText=null;
        AdjustTextView adjustText=null;
        TextView description = null;
        ImageView icon = null;
        ImageView stateIcon = null;
        Drawable defaultBackground = null;
        Typeface defaultTypeface = null;
    }


    /**
     * The list passes back a row this method returned earlier as v, or null when none is free.
     * Every bind overwrites the row's visible state. Any property that is not set on a path below
     * keeps the value from the item the view last showed.
     */
    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        // Obtener la opción del ArrayAdapter en la clase.
        MainOption opcion = getItem(position);
        new SparseBooleanArray();
        ViewHolder viewHolder;
        View listItem= v;

        // A new row is inflated against parent so its layout params resolve, with attachToRoot
        // false because the list view adds the row itself.
        if (listItem == null) {
            if(layoutType==0)
                listItem = LayoutInflater.from(getContext()).inflate(R.layout.mainoption_item, parent, false);
            else
                listItem = LayoutInflater.from(getContext()).inflate(R.layout.mainoption_griditem, parent, false);
            viewHolder = new ViewHolder();
            if(layoutType==0) {
                viewHolder.checkedText = (CheckedTextView) listItem.findViewById(R.id.txtOpc2);
                // The background and typeface are read straight after inflation, before any
                // setBackgroundResource or setTypeface call, so later binds can restore the
                // layout's own look.
                viewHolder.defaultBackground = listItem.getBackground();
                viewHolder.defaultTypeface = viewHolder.checkedText.getTypeface();
                viewHolder.description = (TextView) listItem.findViewById(R.id.txtOpcDescription);
                viewHolder.icon = (ImageView) listItem.findViewById(R.id.imgMain);
            }else{
                viewHolder.adjustText = (AdjustTextView)listItem.findViewById(R.id.txtOpc2);
                viewHolder.description = (TextView) listItem.findViewById(R.id.txtOpcDescription);
                viewHolder.icon = (ImageView) listItem.findViewById(R.id.imgMain);
                listItem.findViewById(R.id.borderMainItem);
                viewHolder.stateIcon = (ImageView) listItem.findViewById(R.id.imgState);
            }
            // Storing the holder as the tag is what lets the recycled branch below find the cached
            // child views.
            listItem.setTag(viewHolder);
        }else{
            // The cast assumes v was created by this same method with the same layoutType. A view
            // from another source would lack this tag.
            viewHolder=(ViewHolder)listItem.getTag();
        }

        // The icon is first set from the option's resource id. The same id is recorded under the
        // help_show_item tag, so the tag names the image that is shown unless a later branch
        // replaces both.
        viewHolder.icon.setImageResource(opcion.getIconResId());
        viewHolder.icon.setTag(R.id.help_show_item, opcion.getIconResId());

        // A non-null drawable replaces the resource image. The tag still holds getIconResId, not
        // this drawable.
        if(opcion.getIcon()!=null)
            viewHolder.icon.setImageDrawable(opcion.getIcon());

        // Only one of the two text views is non-null, depending on the layout, so the title goes
        // into exactly one of them.
        if(viewHolder.checkedText!=null)
            viewHolder.checkedText.setText(opcion.getTitle());
        if(viewHolder.adjustText!=null)
            viewHolder.adjustText.setText(opcion.getTitle());

        // getSubtitle must not return null here, because equals is called on it directly.
        String descr=opcion.getSubtitle();
        // The description is hidden when it adds nothing. For example, a subtitle of "" or one
        // equal to the title gives GONE, while any other text is shown.
        if(descr.equals("") || descr.equals(opcion.getTitle())){
            viewHolder.description.setVisibility(View.GONE);
        }else{
            viewHolder.description.setText(descr);
            // VISIBLE is set explicitly because the recycled row may have been hidden by a
            // previous item.
            viewHolder.description.setVisibility(View.VISIBLE);
        }

        // Everything from here to the end of this block applies only to list rows. Grid rows get
        // no check marks, background changes or typeface changes.
        if(viewHolder.checkedText!=null){
            // The colour is reset to black on each bind because the disabled branches further down
            // turn the text grey_700. Without this reset, a recycled row would stay grey for an
            // enabled option.
            viewHolder.checkedText.setTextColor(parent.getContext().getResources().getColor(R.color.black));
            // The background and typeface go back to the inflated defaults for the same reason.
            listItem.setBackground(viewHolder.defaultBackground);
            viewHolder.checkedText.setTypeface(viewHolder.defaultTypeface);
            // Extra values 6 and 5 give an empty or ticked checkbox, and 4 and 3 give a closed or
            // open lock. Because the values differ, at most one of the two chains takes effect.
            // Values 0, 1 and 11 are handled near the end.
            if(opcion.getExtraValue()== 6){
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.checkedText.setChecked(false);
            }else if(opcion.getExtraValue()== 5){
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.checkedText.setChecked(true);
            }
            if(opcion.getExtraValue()==4){
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
                viewHolder.checkedText.setChecked(false);
            }else if(opcion.getExtraValue()==3){
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
                viewHolder.checkedText.setChecked(true);
            }

            // Titles are compared with localized string resources, so a match needs the exact text
            // of the current locale. The branches run in order and are not exclusive, so a later
            // one can overwrite what an earlier one set. A stored check value of 7 shows a checked
            // row with the empty vacio mark, 8 shows an unchecked row with the ic_dontsavemenu
            // mark, and any other value leaves the check state as it was.
            if(opcion.getTitle().equals(getContext().getString(R.string.llamadas))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getCallsCheckServer() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getCallsCheckServer() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Same handling as the calls row, but it reads getConfigCheckServer.
            if(opcion.getTitle().equals(getContext().getString(R.string.configuracion))){
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getConfigCheckServer() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getConfigCheckServer() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Same 7/8 handling, read from getInternetFilterCheck.
            if(opcion.getTitle().equals(getContext().getString(R.string.filtroint))){
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getInternetFilterCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getInternetFilterCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Disabled look: the layerlist_disabled background, a greyed icon, grey text and an
            // italic face. The icon tag is updated together with the image, so it keeps naming the
            // disabled drawable rather than the option's own icon.
            if(opcion.getTitle().equals(getContext().getString(R.string.filtrodeinternet))) {
                listItem.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_securitydisabled_black_24dp);
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_securitydisabled_black_24dp);
                viewHolder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

            // Same disabled styling as the filter row above, using the disabled internet-history
            // icon.
            if(opcion.getTitle().equals(getContext().getString(R.string.historialinternet))) {
                listItem.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_httpdisabled_black_24dp);
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_httpdisabled_black_24dp);
                viewHolder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

            // Same disabled styling, using the disabled chart icon.
            if(opcion.getTitle().equals(getContext().getString(R.string.analisis))) {
                listItem.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_insert_chartdisabled_black_24dp);
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_insert_chartdisabled_black_24dp);
                viewHolder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

            // This row is always unchecked with the empty mark, and no stored setting is
            // consulted.
            if(opcion.getTitle().equals(getContext().getString(R.string.apps))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Same 7/8 handling, read from getSosCheck.
            if(opcion.getTitle().equals(getContext().getString(R.string.sos))){
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getSosCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSosCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Fixed unchecked state with the empty mark, like the apps row.
            if(opcion.getTitle().equals(getContext().getString(R.string.listentome))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Same 7/8 handling, read from getUsageCheck.
            if(opcion.getTitle().equals(getContext().getString(R.string.modesofuse))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getUsageCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getUsageCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Fixed unchecked state with the empty mark.
            if(opcion.getTitle().equals(getContext().getString(R.string.mensajes))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Fixed unchecked state with the empty mark.
            if(opcion.getTitle().equals(getContext().getString(R.string.monitorizacion))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Advanced settings, schedule and lock-settings rows all read the same
            // getSettingsAdvCheck value, so they always show the same check state.
            if(opcion.getTitle().equals(getContext().getString(R.string.ajustesavanzados))){
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // When the extra value is 0 or 1, the block near the end also matches this title and
            // replaces the state set here. Example: extra value 1 with getSettingsAdvCheck() == 7
            // is set checked with vacio here, then ends up unchecked with ic_checkedbox.
            if(opcion.getTitle().equals(getContext().getString(R.string.horario))){
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                //checked
                if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Unlike its neighbours, this row keeps the default background and typeface restored
            // above. Only its check state follows getSettingsAdvCheck.
            if(opcion.getTitle().equals(getContext().getString(R.string.ajustesbloqueo))){
                //checked
                if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSettingsAdvCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Fixed unchecked state with the empty mark.
            if(opcion.getTitle().equals(getContext().getString(R.string.geoschool))) {
                listItem.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
            }

            // The check value is read for the phone selected in PhoneList. Both 7 and 8 use the
            // empty mark, so only the checked flag differs.
            if(opcion.getTitle().equals(getContext().getString(R.string.sigueme))){
                //checked
                if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);

                }
            }

            // Same 7/8 handling, read from getGestSitesCheck, and the default background and
            // typeface are left in place.
            if(opcion.getTitle().equals(getContext().getString(R.string.gestionarsitios))){
                //checked
                if (SettingsStore.getInstance(getContext()).getGestSitesCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getGestSitesCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Manage-zones and safe-zones rows share getSafeZonesCheck, so their states always
            // match.
            if(opcion.getTitle().equals(getContext().getString(R.string.gestionarzonas))){
                //checked
                if (SettingsStore.getInstance(getContext()).getSafeZonesCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSafeZonesCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            if(opcion.getTitle().equals(getContext().getString(R.string.zonasseguras))){
                //checked
                if (SettingsStore.getInstance(getContext()).getSafeZonesCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getSafeZonesCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Same 7/8 handling, read from getCompassCheck.
            if(opcion.getTitle().equals(getContext().getString(R.string.brujula))){
                //checked
                if (SettingsStore.getInstance(getContext()).getCompassCheck() == 7) {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.vacio);
                    //unchecked
                } else if (SettingsStore.getInstance(getContext()).getCompassCheck() == 8) {
                    viewHolder.checkedText.setChecked(false);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Extra values 1 and 0 act as an on/off switch. For the listed titles, 1 shows
            // ic_checkedbox with the checked flag false, and 0 shows ic_checkbox with the flag
            // true. Every other title gets activated and checked for 1, or desactivated and
            // unchecked for 0. Because this runs after the title branches, it replaces any check
            // state they set.
            if(opcion.getExtraValue()==1){
            //Funcionalidades de checkbox
            if(opcion.getTitle().equals(getContext().getString(R.string.permitirentrantes)) || opcion.getTitle().equals(getContext().getString(R.string.permitirsalientes)) || opcion.getTitle().equals(getContext().getString(R.string.permitirtodoent))
                    || opcion.getTitle().equals(getContext().getString(R.string.bloquewhitelistent)) || opcion.getTitle().equals(getContext().getString(R.string.bloqueoblacklistent))
                    || opcion.getTitle().equals(getContext().getString(R.string.horario))
                    || opcion.getTitle().equals(getContext().getString(R.string.contestame))) {
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.checkedText.setChecked(false);
            } else {
                    viewHolder.checkedText.setChecked(true);
                    viewHolder.checkedText.setCheckMarkDrawable(R.drawable.activated);
               }
            } else{
                if(opcion.getExtraValue()==0){
                    if(opcion.getTitle().equals(getContext().getString(R.string.permitirentrantes))|| opcion.getTitle().equals(getContext().getString(R.string.permitirsalientes)) || opcion.getTitle().equals(getContext().getString(R.string.permitirtodoent))
                            || opcion.getTitle().equals(getContext().getString(R.string.bloquewhitelistent)) || opcion.getTitle().equals(getContext().getString(R.string.bloqueoblacklistent))
                    || opcion.getTitle().equals(getContext().getString(R.string.horario))
                    || opcion.getTitle().equals(getContext().getString(R.string.contestame))) {
                       viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_checkbox);
                       viewHolder.checkedText.setChecked(true);
                    } else{
                        viewHolder.checkedText.setChecked(false);
                        viewHolder.checkedText.setCheckMarkDrawable(R.drawable.desactivated);
                    }
                }
            }

            // Extra value 11 applies the disabled look regardless of title. It blanks the icon
            // with vacio and records that in the tag, after all title-based styling.
            if(opcion.getExtraValue()==11){
                listItem.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.vacio);
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.vacio);
                viewHolder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkedText.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

        }

        // stateIcon exists only in grid rows. Badge count 0 hides the indicator and 1 shows it.
        // Any other count leaves the indicator's image and visibility from the item this view
        // showed before.
        if(viewHolder.stateIcon!=null){
            switch(opcion.getBadgeCount()){
                case 0:
                    viewHolder.stateIcon.setVisibility(View.GONE);
                    break;

                case 1: //Indicador de que está activo
                    int switchColorON = getContext().getResources().getColor(R.color.deviceBarSelectedAndConnected);
                    // The white indicator is wrapped and then tinted with
                    // deviceBarSelectedAndConnected using SRC_ATOP, so the colour replaces the
                    // white only where the glyph is opaque.
                    Drawable drawableBtON = DrawableCompat.wrap(getContext().getDrawable(R.drawable.ic_swipe_indicator2_white_18dp));
                    // The bounds are set to the drawable's intrinsic size before it is handed to
                    // the ImageView.
                    drawableBtON.setBounds(0, 0, drawableBtON.getIntrinsicWidth(), drawableBtON.getIntrinsicHeight());
                    DrawableCompat.setTint(drawableBtON, switchColorON);
                    DrawableCompat.setTintMode(drawableBtON, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.stateIcon.setImageDrawable(drawableBtON);
                    viewHolder.stateIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }


        // The list may later pass this same view back as v, and the tag set above then skips
        // inflation.
        return listItem;
    }
}
