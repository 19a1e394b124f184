/*
 * Adapts a shared GeoItem list to recycled rows, filling the name and painting the row background
 * from the item's description.
 */
package com.pelrelio.parent.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrelio.blabloo.R;

import java.util.ArrayList;

/**
 * Rows of the location drawer. It shows the list it was given, so the caller refills that list and
 * notifies; the marked item (description "1") is highlighted.
 */
public class GeoItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, not copied, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    private final ArrayList<GeoItem> items;

    public GeoItemAdapter(Context context, ArrayList<GeoItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_geo_item, parent, false);
        }
        GeoItem item = items.get(position);
        TextView name = convertView.findViewById(R.id.txtGeoName);
        name.setText(item.getName());
        boolean selected = "1".equals(item.getDescription());
        // Painted on every bind, including the transparent case, so a reused row that was
        // highlighted loses its colour. Any description other than "1", null included, counts as
        // unmarked.
        convertView.setBackgroundColor(context.getResources().getColor(selected ? R.color.geoSelectedRow : android.R.color.transparent));
        return convertView;
    }
}
