/*
 * Binds Elementos items to rows inflated from listamenu_hazme_caso. Each row shows the item's text
 * and an icon loaded from the item's image id, is marked activated by the item's state, and has
 * its icon, label and row enabled or disabled together from isEnabled. Rows are recycled through a
 * ViewHolder stored as the view's tag, so inflation and the label lookup happen only for new rows.
 * The constructor also builds an ordered list of nineteen drawable ids.
 */
package com.pelrelio.parent.listentome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class ListenToMeIconAdapter
        extends ArrayAdapter<Elementos> {

    private ArrayList<Integer> iconos =
            new ArrayList<>();

    public ListenToMeIconAdapter(
            Context context,
            ArrayList<Elementos> items
    ) {
        super(context, 0, items);

        // Insertion order fixes each drawable's index in iconos, so adding or removing an entry
        // here shifts every later index.
        iconos.add(
                R.drawable.ic_check_circle_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_insert_invitation_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_not_interested2_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_camera_alt_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_shop_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_settings_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_bluetooth_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_flight_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_brightness_disabled_4_black_24dp
        );
        iconos.add(
                R.drawable.baseline_perm_data_disabled_setting_black_24
        );
        iconos.add(
                R.drawable.ic_sd_storage_disabled_black_24dp
        );
        iconos.add(
                R.drawable.ic_usb_disabled_black_24dp
        );
        iconos.add(
                R.drawable.received_call
        );
        iconos.add(
                R.drawable.black_list
        );
        iconos.add(
                R.drawable.white_list
        );
        iconos.add(
                R.drawable.word_list
        );
        iconos.add(
                R.drawable.url_list
        );
        iconos.add(
                R.drawable.no_call
        );
        iconos.add(
                R.drawable.dialed_call
        );
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent
    ) {
        Elementos user = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle. A new row is inflated, and its
        // label and root are cached in a ViewHolder set as the tag, which the else branch reads
        // back for recycled rows.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView =
                    LayoutInflater
                            .from(getContext())
                            .inflate(
                                    R.layout.listamenu_hazme_caso,
                                    parent,
                                    false
                            );

            viewHolder.label =
                    convertView.findViewById(R.id.txtOpc);

            viewHolder.rowView =
                    convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder =
                    (ViewHolder) convertView.getTag();
        }

        String title = user.getText();

        viewHolder.label.setText(title);

        // Looked up on every call because the ViewHolder caches only the label and the row, not
        // the icon.
        ImageView icon =
                viewHolder.rowView.findViewById(
                        R.id.imgLogo3
                );

        // Resolves the drawable from the item's image id through the application context's
        // resources, so every item must carry a valid drawable id.
        Drawable imgIcon =
                parent
                        .getContext()
                        .getApplicationContext()
                        .getResources()
                        .getDrawable(
                                user.getImageId()
                        );

        // Only states 10 and 9 change the activated flag. Any other state leaves a recycled row
        // with the activation it had for its previous item.
        if (user.getState() == 10) {
            viewHolder.rowView.setActivated(true);

        } else if (user.getState() == 9) {
            viewHolder.rowView.setActivated(false);
        }

        icon.setImageDrawable(imgIcon);

        // The same enabled flag goes to the icon, label and row, so a disabled item shows as
        // disabled in all three views.
        icon.setEnabled(user.isEnabled());
        viewHolder.label.setEnabled(user.isEnabled());
        viewHolder.rowView.setEnabled(user.isEnabled());

        return viewHolder.rowView;
    }

    // View lookup cache
    private static class ViewHolder {

        TextView label;
        View rowView;
    }
}
