/*
 * Binds a list of Elementos to rows of the listamenu_calls layout, each with an icon and a
 * CheckedTextView label. getView reuses rows through a ViewHolder kept in the row's tag. It then
 * applies the item's icon and label, and an integer type that picks the check mark drawable and
 * checked state. Because rows are reused, getView resets the text color, background and typeface
 * on every bind, restoring the values the holder captured when the row was first inflated. Type 11
 * overrides all other styling with a disabled look.
 */
package com.pelrelio.parent.calls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class CallListAdapter extends ArrayAdapter<Elementos> {
    /**
     * Nineteen drawable resource ids, added by the constructor in three groups; the list belongs
     * to this adapter instance and is not changed after construction.
     */
    private ArrayList<Integer> drawableIds = new ArrayList<Integer>();

    /**
     * Per-row cache stored as the row's tag: the label view, plus the background and typeface the
     * row had right after inflation, which are used to undo type 11 styling when the row is
     * reused.
     */
    private static class ViewHolder {
        CheckedTextView label;
        Drawable background;
        Typeface typeface;
    }

    public CallListAdapter(Context context, ArrayList<Elementos> elementos) {
        // The layout resource passed to ArrayAdapter is 0 because getView inflates listamenu_calls
        // itself and never calls the superclass getView.
        super(context, 0, elementos);
        drawableIds.add(R.drawable.ic_check_circle_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_not_interested2_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_camera_alt_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_shop_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_settings_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_bluetooth_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_flight_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_brightness_disabled_4_black_24dp);
        drawableIds.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
        drawableIds.add(R.drawable.ic_sd_storage_disabled_black_24dp);
        drawableIds.add(R.drawable.ic_usb_disabled_black_24dp);

        drawableIds.add(R.drawable.received_call);
        drawableIds.add(R.drawable.black_list);
        drawableIds.add(R.drawable.white_list);
        drawableIds.add(R.drawable.word_list);
        drawableIds.add(R.drawable.url_list);

        drawableIds.add(R.drawable.no_call);
        drawableIds.add(R.drawable.dialed_call);
    }
    @Override
    public int getViewTypeCount() {
        // Declares two view types to the ListView's row recycler.
        return 2;
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Elementos elemento = getItem(position);
        new SparseBooleanArray();
        ViewHolder viewHolder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // original background and typeface are captured before any per-item styling changes them.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_calls, parent, false);
            viewHolder.label = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
            viewHolder.background = convertView.getBackground();
            viewHolder.typeface = viewHolder.label.getTypeface();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ImageView imgIcono = (ImageView)convertView.findViewById(R.id.imgLogo);
        imgIcono.setImageResource(elemento.getIconId());
        // The help_show_item tag records the icon resource id, and it keeps that id even when the
        // item's Drawable replaces the displayed image just below.
        imgIcono.setTag(R.id.help_show_item, elemento.getIconId());
        // A Drawable on the item takes precedence over its resource id for what is shown.
        if(elemento.getDrawable() != null) {
            imgIcono.setImageDrawable(elemento.getDrawable());
        }
        drawableIds.contains(elemento.getIconId());
        viewHolder.label.setText(elemento.getLabel());
        // The color is reset to black on every bind because a type 11 item leaves a reused label
        // grey.
        viewHolder.label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        // Types 6 and 5 show an empty or ticked checkbox, and types 4 and 3 a locked or open lock.
        // Types not handled by any branch here keep whatever check mark and checked state the
        // reused row last had.
        if(elemento.getType() == 6) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.label.setChecked(false);
        } else if(elemento.getType() == 5) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.label.setChecked(true);
        }
        if(elemento.getType() == 4) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.label.setChecked(false);
        } else if(elemento.getType() == 3) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.label.setChecked(true);
        }

        // For types 1 and 0 the result depends on whether the label equals one of seven string
        // resources. Example: a type 1 item labelled with the horario string gets ic_checkedbox
        // but is unchecked, while any other type 1 label gets the activated drawable and is
        // checked. Type 0 mirrors this: ic_checkbox and checked, versus desactivated and
        // unchecked.
        if(elemento.getType() == 1) {
            if(elemento.getLabel().equals(getContext().getString(R.string.permitirentrantes)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.permitirsalientes)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.permitirtodoent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.bloquewhitelistent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.bloqueoblacklistent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.horario)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.contestame))) {

                viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.label.setChecked(false);
            } else {
                viewHolder.label.setChecked(true);
                viewHolder.label.setCheckMarkDrawable(R.drawable.activated);
            }
        }
        else if(elemento.getType() == 0) {
            if(elemento.getLabel().equals(getContext().getString(R.string.permitirentrantes)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.permitirsalientes)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.permitirtodoent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.bloquewhitelistent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.bloqueoblacklistent)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.horario)) ||
                    elemento.getLabel().equals(getContext().getString(R.string.contestame))) {

                viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.label.setChecked(true);
            } else {
                viewHolder.label.setChecked(false);
                viewHolder.label.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }
        // Type 11 is handled last, so it overrides the icon, check mark and color set above: a
        // blank icon with its tag updated to match, the disabled layer-list background, grey
        // italic text and no check mark.
        if(elemento.getType() == 11) {
           convertView.setBackgroundResource(R.drawable.layerlist_disabled);
           imgIcono.setImageResource(R.drawable.vacio);
           imgIcono.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            viewHolder.label.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            viewHolder.label.setCheckMarkDrawable(null);
            viewHolder.label.setChecked(false);
        } else {
            // Every other type restores the background and typeface saved at inflation, which
            // undoes a previous type 11 bind on this row.
            convertView.setBackground(viewHolder.background);
            viewHolder.label.setTypeface(viewHolder.typeface);
        }

        return convertView;
    }
}
