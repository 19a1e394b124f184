/*
 * Fills recycled geo-menu rows from Elementos items, reading icon and text through getters and the
 * thumbnail straight from the thumb field.
 */
package com.pelrelio.parent.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

/**
 * Rows of the geo menu: icon, text and, when set, the row's thumbnail. Item ids are positions.
 */
public class GeoMenuAdapter extends ArrayAdapter<Elementos> {

    public GeoMenuAdapter(Context context, ArrayList<Elementos> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no view to reuse; every field below is set on each call,
            // so nothing carries over.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_geo_menu, parent, false);
        }
        Elementos item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.imgLogo)).setImageResource(item.getIconId());
        ((TextView) convertView.findViewById(R.id.txtOpc2)).setText(item.getText());
        ImageView thumb = convertView.findViewById(R.id.imgThumb);
        // A thumb of 0 means no thumbnail, and GONE lets the row shrink. Both branches set
        // visibility, since a reused row may still show an earlier item's thumbnail.
        if (item.thumb != 0) {
            thumb.setImageResource(item.thumb);
            thumb.setVisibility(View.VISIBLE);
        } else {
            thumb.setVisibility(View.GONE);
        }
        return convertView;
    }
}
