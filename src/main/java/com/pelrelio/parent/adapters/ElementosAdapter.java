/*
 * Binds each Elementos item into a recycled check row (listamenu_check2) that holds an icon and a
 * CheckedTextView. On first inflation, getView saves the row's default check mark, checked flag,
 * background and typeface into an ItemHolder kept as the view tag. Every later bind restores those
 * defaults, then applies the overrides for the item's state code. Because the state branches only
 * add changes on top of the restored defaults, a recycled row does not keep the look of the item
 * it showed before.
 */
package com.pelrelio.parent.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;

import java.util.ArrayList;

/**
 * Adapter for rows of Elementos; the row's look depends on item.getState(), and recycled rows are
 * reused across all states. States 10 and 9 show the row activated or not.
 */
public class ElementosAdapter extends ArrayAdapter<Elementos> {

    /**
     * Nineteen drawable ids appended by the constructor in a fixed order: twelve disabled-style
     * icons, then seven call and list icons. An index into this list depends on that order.
     */
    private ArrayList<Integer> iconIds = new ArrayList<>();

    /**
     * The variant (2 list rows, 3/4/5 planner grids, 11 zones, 14 the app move grid) names the
     * caller's screen; all variants share the row layout.
     */
    public ElementosAdapter(Context context, ArrayList<Elementos> reglas, int variant) {
        this(context, reglas);
    }

    public ElementosAdapter(Context context, ArrayList<Elementos> reglas) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout, so
        // ArrayAdapter's own view creation is not reached.
        super(context, 0, reglas);
        iconIds.add(R.drawable.ic_check_circle_disabled_black_24dp);
        iconIds.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
        iconIds.add(R.drawable.ic_not_interested2_disabled_black_24dp);
        iconIds.add(R.drawable.ic_camera_alt_disabled_black_24dp);
        iconIds.add(R.drawable.ic_shop_disabled_black_24dp);
        iconIds.add(R.drawable.ic_settings_disabled_black_24dp);
        iconIds.add(R.drawable.ic_bluetooth_disabled_black_24dp);
        iconIds.add(R.drawable.ic_flight_disabled_black_24dp);
        iconIds.add(R.drawable.ic_brightness_disabled_4_black_24dp);
        iconIds.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
        iconIds.add(R.drawable.ic_sd_storage_disabled_black_24dp);
        iconIds.add(R.drawable.ic_usb_disabled_black_24dp);

        iconIds.add(R.drawable.received_call);
        iconIds.add(R.drawable.black_list);
        iconIds.add(R.drawable.white_list);
        iconIds.add(R.drawable.word_list);
        iconIds.add(R.drawable.url_list);
        iconIds.add(R.drawable.no_call);
        iconIds.add(R.drawable.dialed_call);

    }

    /**
     * Holds the row's CheckedTextView and the look it had straight after inflation. These saved
     * defaults are written back at the start of each bind, so overrides made for one item's state
     * do not carry over to the next item shown in the same recycled view.
     */
    private static class ItemHolder {
        CheckedTextView label;
        Drawable checkMark;
        boolean checked;
        Drawable background;
        Typeface typeface;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        // Obtener el elemento
        Elementos item = getItem(position);
        ItemHolder holder;


        // Only a freshly inflated row reaches this branch, so the saved values are the layout's
        // own defaults rather than leftovers from an earlier state.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.listamenu_check2, container, false);

            holder = new ItemHolder();

            holder.label = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
            holder.checkMark = holder.label.getCheckMarkDrawable();
            holder.checked = holder.label.isChecked();
            holder.background = convertView.getBackground();
            holder.typeface = holder.label.getTypeface();
            convertView.setTag(holder);

        } else {

            holder = (ItemHolder) convertView
                    .getTag();

        }


        // Icono del elemento
        ImageView logo = (ImageView) convertView.findViewById(R.id.imgLogo);

        // The icon id is also stored as a view tag under help_show_item. When getIcon() is
        // non-null, its drawable replaces the shown image but the tag still carries the id. State
        // 11 later overwrites both.
        logo.setImageResource(item.getIconId());
        logo.setTag(R.id.help_show_item, item.getIconId());
        if (item.getIcon() != null)
            logo.setImageDrawable(item.getIcon());


        // Every attribute a state branch may change is reset here first: text colour (grey in
        // state 11), check mark and checked flag (states 0, 1 and 3 to 6), and background and
        // typeface (state 11).
        holder.label.setText(item.getText());
        holder.label.setTextColor(container.getContext().getResources().getColor(R.color.black));
        holder.label.setCheckMarkDrawable(holder.checkMark);
        holder.label.setChecked(holder.checked);
        convertView.setBackground(holder.background);
        holder.label.setTypeface(holder.typeface);
        // Activated is true only for state 10 and false for every other state, so it is rewritten
        // on every bind as well.
        convertView.setActivated(item.getState() == 10);
        // The state chains below test distinct values, so at most one of them changes the check
        // mark. States 6 and 5 show an empty and a ticked box; states 4 and 3 show a closed and an
        // open lock. A state matched by none keeps the restored defaults.
        if(item.getState() == 6){
            holder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
            holder.label.setChecked(false);
        }else if(item.getState() == 5){
            holder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            holder.label.setChecked(true);
        }
        if(item.getState() == 4 ){
            holder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            holder.label.setChecked(false);

        }else if(item.getState() == 3){
            holder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            holder.label.setChecked(true);

        }
        // States 1 and 0 depend on the text. For the seven listed strings, the checkbox drawables
        // are used with the checked flag opposite to other rows. For example, state 1 with text
        // equal to horario shows ic_checkedbox with checked false, while state 1 with any other
        // text shows activated with checked true.
        if(item.getState() == 1){
            if(item.getText().equals(getContext().getString(R.string.permitirentrantes))||
                    item.getText().equals(getContext().getString(R.string.permitirsalientes))||
                    item.getText().equals(getContext().getString(R.string.permitirtodoent))||
                    item.getText().equals(getContext().getString(R.string.bloquewhitelistent))||
                    item.getText().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    item.getText().equals(getContext().getString(R.string.horario))||
                    item.getText().equals(getContext().getString(R.string.contestame))){
                holder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                holder.label.setChecked(false);
            }else {
                holder.label.setChecked(true);
                holder.label.setCheckMarkDrawable(R.drawable.activated);
            }
        }
        else if(item.getState() == 0) {
            if(item.getText().equals(getContext().getString(R.string.permitirentrantes))||
                    item.getText().equals(getContext().getString(R.string.permitirsalientes))||
                    item.getText().equals(getContext().getString(R.string.permitirtodoent))||
                    item.getText().equals(getContext().getString(R.string.bloquewhitelistent))||
                    item.getText().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    item.getText().equals(getContext().getString(R.string.horario))||
                    item.getText().equals(getContext().getString(R.string.contestame))){
                holder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
                holder.label.setChecked(true);
            }else {
                holder.label.setChecked(false);
                holder.label.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }
        // Elemento no disponible: fondo gris, sin icono y texto en cursiva
        if(item.getState() == 11){
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            logo.setImageResource(R.drawable.vacio);
            logo.setTag(R.id.help_show_item, R.drawable.vacio);
            holder.label.setTextColor(container.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            // The italic Barlow regular typeface is built on each bind of a state 11 row. The next
            // bind of the same view restores the saved typeface.
            holder.label.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(),R.font.barlow_regular),Typeface.ITALIC));
        }





        return convertView;
    }


}
