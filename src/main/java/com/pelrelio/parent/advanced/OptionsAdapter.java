/*
 * Binds AdvancedOptions to list rows made of an icon and a CheckedTextView, where each option's
 * status code picks the check-mark drawable and checked state. Rows are recycled through a
 * ViewHolder that also keeps each row's original background and typeface. This lets a row drawn
 * greyed out for status 11 be restored when it is reused for another status.
 */
package com.pelrelio.parent.advanced;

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

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;

import java.util.ArrayList;

public class OptionsAdapter extends ArrayAdapter<AdvancedOptions>
{

    /**
     * Holds the label plus the background and typeface the row had when first inflated, which are
     * used to undo the status 11 styling.
     */
    private static class ViewHolder
    {
        CheckedTextView label;
        Drawable background;
        Typeface typeface;
    }

    /**
     * Drawable ids filled in by the constructor and tested against each option's icon in getView.
     */
    private ArrayList<Integer> iconIds = new ArrayList<>();

    public OptionsAdapter(Context context, ArrayList<AdvancedOptions> options)
    {
        super(context, 0, options);

        this.iconIds.add(R.drawable.ic_check_circle_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_not_interested2_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_camera_alt_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_shop_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_settings_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_bluetooth_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_flight_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_brightness_disabled_4_black_24dp);
        this.iconIds.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
        this.iconIds.add(R.drawable.ic_sd_storage_disabled_black_24dp);
        this.iconIds.add(R.drawable.ic_usb_disabled_black_24dp);
        this.iconIds.add(R.drawable.received_call);
        this.iconIds.add(R.drawable.black_list);
        this.iconIds.add(R.drawable.white_list);
        this.iconIds.add(R.drawable.word_list);
        this.iconIds.add(R.drawable.url_list);
        this.iconIds.add(R.drawable.no_call);
        this.iconIds.add(R.drawable.dialed_call);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The holder caches the label and the row's default background and typeface. The icon view
        // is looked up on every bind.
        AdvancedOptions options = getItem(position);
        ViewHolder viewHolder;
        SparseBooleanArray checkedItems = new SparseBooleanArray();

        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.listamenu_check2, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
            viewHolder.background = convertView.getBackground();
            viewHolder.typeface = viewHolder.label.getTypeface();
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();

        // The icon resource is set and tagged first; a non-null drawable then replaces the image,
        // while the tag keeps the resource id.
        ImageView icon = (ImageView) convertView.findViewById(R.id.imgLogo);
        icon.setImageResource(options.getIconRes());
        icon.setTag(R.id.help_show_item, options.getIconRes());
        if(options.getIconDrawable() != null)
            icon.setImageDrawable(options.getIconDrawable());

        if(iconIds.contains(options.getIconRes()))
        {}

        viewHolder.label.setText(options.getTitle());
        // Text colour is reset to black on every bind, so a reused status 11 row loses its grey.
        viewHolder.label.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        // Three separate pairs handle 6/5, 4/3 and 1/0. A status outside 0, 1, 3, 4, 5, 6 and 11
        // sets neither a check mark nor a checked state, so a recycled row keeps what it last
        // showed: status 2 on a view last bound with status 5 stays checked with ic_checkedbox.
        if(options.getStatus() == 6)
        {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.label.setChecked(false);
        }
        else if(options.getStatus() == 5)
        {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.label.setChecked(true);
        }

        if(options.getStatus() == 4)
        {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.label.setChecked(false);
        }
        else if(options.getStatus() == 3)
        {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.label.setChecked(true);
        }

        if(options.getStatus() == 1)
        {
            viewHolder.label.setChecked(true);
            viewHolder.label.setCheckMarkDrawable(R.drawable.activated);
        }
        else if(options.getStatus() == 0)
        {
            viewHolder.label.setChecked(false);
            viewHolder.label.setCheckMarkDrawable(R.drawable.desactivated);
        }

        // status 11: option shown as disabled
        if(options.getStatus() == 11)
        {
            // Status 11 overrides the icon and check mark set above, giving an empty icon, a grey
            // italic label, the disabled background and no check mark.
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            icon.setImageResource(R.drawable.vacio);
            icon.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            Typeface nunito = Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC);
            viewHolder.label.setTypeface(nunito);
            viewHolder.label.setCheckMarkDrawable(null);
            viewHolder.label.setChecked(false);
        }
        else
        {
            // Any other status restores the background and typeface saved when the row was first
            // inflated.
            convertView.setBackground(viewHolder.background);
            viewHolder.label.setTypeface(viewHolder.typeface);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // getItemViewType is not overridden, so ArrayAdapter reports type 0 for every row and all
        // rows share one layout and one recycle pool.
        return 2;
    }
}
