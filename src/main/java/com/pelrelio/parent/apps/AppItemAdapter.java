/*
 * Draws each AppItem as a grid cell with an icon button and a checkable label, styled by the
 * item's flags and selection order. The items are the fragment's own list, and after a logo tap
 * toggles an item's selection the adapter calls the fragment's refreshView.
 */
package com.pelrelio.parent.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;

public class AppItemAdapter extends ArrayAdapter<AppItem> {
    private Context context;
    /**
     * The owning fragment, called back to redraw and rebuild its menu after the logo button
     * changes a selection.
     */
    private AllAppsFragment listener;

    public AppItemAdapter(Context context, ArrayList<AppItem> items, AllAppsFragment listener) {
        super(context, 0, items);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getViewTypeCount () {
        return 2;
    }

    /**
     * Even and odd positions recycle from separate pools, so position 3 gives type 1 and position
     * 4 gives type 0; both types inflate the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return (position % 2);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AppItem item = getItem(position);
        if (convertView == null) {
            // A new cell gets its holder and click handler once; recycled cells reuse both.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_apps2, parent, false);
            holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.txtOpc2);
            holder.logoButton = convertView.findViewById(R.id.imgLogo);

            //Eventos
            holder.logoButton.setOnClickListener(new View.OnClickListener() {

                // Reads the item from the view's tag, which each bind resets, so a recycled cell
                // toggles the item it shows now and not the one it was inflated for.
                @Override
                public void onClick(View view) {

                    //Obtener identificador de la pulsa
                    AppItem item = (AppItem) view.getTag();
                    String itemName = item.getDisplayName().replace(".", "_");

                    // Same toggle as the fragment's onItemClick: 6 becomes 5 and any other order
                    // becomes 6.
                    if (item.getOrder() == 6) {
                        item.setOrder(5);
                    } else {
                        item.setOrder(6);
                    }
                    item.setFlagged(true);
                    listener.refreshView();
                }
            });
            holder.logoButton.setTag(item);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(holder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            holder = (ViewHolder) convertView.getTag();
            boolean flagged = item.isFlagged();
        }

        //Acceso a iconos
        String itemName = item.getDisplayName();
        // Icons are looked up by display name; if none is found, the launcher icon is used.
        Drawable icon = IconCache.loadIcon(this.context, itemName);
        if (icon == null) {
            icon = parent.getContext().getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
        }

        //Asignar valores al bind
        holder.logoButton.setTag(item);

        holder.label.setText(item.getPackageName());
        // Flags 0 draws a greyed, italic cell with a grayscale icon; flags 1 uses the normal
        // background and any other value the extra background.
        if (item.getFlags() == 0) {
            convertView.setBackgroundResource(R.drawable.layerlist_appitem_disabled);
            holder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            holder.label.setTypeface(Typeface.create(DurationOptions.loadAppFont(convertView.getContext()), Typeface.ITALIC));
            Drawable grayIcon = ActionBarHelper.toGrayscale(icon);
            holder.logoButton.setImageDrawable(grayIcon);
        } else {
            if (item.getFlags() == 1) {
                convertView.setBackgroundResource(R.drawable.layerlist_appitem);
            } else {
                convertView.setBackgroundResource(R.drawable.layerlist_appitem_extra);
            }
            holder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.black));
            holder.label.setTypeface(Typeface.create(DurationOptions.loadAppFont(convertView.getContext()), Typeface.NORMAL));
            holder.logoButton.setImageDrawable(icon);
        }
        // A selected item (order 5) takes the normal background over the flags one and checks the
        // label; an unselected one (order 6) keeps the flags background.
        if (item.getOrder() == 6) {
            holder.label.setChecked(false);
        } else if (item.getOrder() == 5) {
            convertView.setBackgroundResource(R.drawable.layerlist_appitem);
            holder.label.setChecked(true);
        }
        // Return the completed view to render on screen
        return convertView;
    }

    // View lookup cache
    private static class ViewHolder {
        CheckedTextView label;
        ImageButton logoButton;
    }
}
