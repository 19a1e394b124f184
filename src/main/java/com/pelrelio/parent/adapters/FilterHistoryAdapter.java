/*
 * Binds each DataFilterHistory to a recycled history row: the filter kind picks an icon from
 * kindIcons, the URL fills one text view, and the start time plus duration fill another. The
 * blocked-value view appears only when the adapter was built with mode 4. The adapter keeps the
 * list it was given, so changes to that list show up after the adapter is notified.
 */
package com.pelrelio.parent.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.util.ArrayList;

/**
 * Rows of the internet history, in the order of the list: the kind icon, the URL, when and for
 * how long. Mode 4 (the blocked tab) also shows the blocked value.
 */
public class FilterHistoryAdapter extends ArrayAdapter<DataFilterHistory> {
    /**
     * Indexed by the item's filter kind. A kind outside 0..4 falls back to the first icon, so kind
     * 3 shows url_list and kind 9 shows ic_http_black_24dp.
     */
    private static final int[] kindIcons = {R.drawable.ic_http_black_24dp, R.drawable.black_list,
            R.drawable.word_list, R.drawable.url_list, R.drawable.category_list};
    private final int mode;

    public FilterHistoryAdapter(Activity activity, ArrayList<DataFilterHistory> items, int mode) {
        super(activity, 0, items);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataFilterHistory item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_historial, parent, false);
        }
        ImageView logo = convertView.findViewById(R.id.imgLogo);
        TextView url = convertView.findViewById(R.id.txtUrl);
        TextView date = convertView.findViewById(R.id.txtFecha);
        TextView blocked = convertView.findViewById(R.id.txtBloq);
        int kind = item.getTipoFiltro();
        logo.setImageResource(kind >= 0 && kind < kindIcons.length ? kindIcons[kind] : kindIcons[0]);
        url.setText(item.getUrl());
        date.setText(item.getShowStartDate(getContext()) + " · " + item.getShowDuration());
        // Visibility is set on every bind, in both branches, so a reused row never keeps the state
        // of an earlier bind. GONE removes the view from the layout, so it takes no space outside
        // mode 4.
        if (mode == 4) {
            blocked.setVisibility(View.VISIBLE);
            blocked.setText(item.getValbloq());
        } else {
            blocked.setVisibility(View.GONE);
        }
        return convertView;
    }
}
