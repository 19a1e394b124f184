/*
 * Binds each Elementos item to a row inflated from listamenu_escuchame and writes the item's text
 * into the row's CheckedTextView. When built with highlightSelected, it also picks the row
 * background from the item's state.
 */
package com.pelrelio.parent.listentome;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class ListenToMeCheckAdapter extends ArrayAdapter<Elementos> {

    /**
     * Set once at construction. When false, getView never touches the background, so rows keep the
     * background from their layout.
     */
    private final boolean highlightSelected;

    public ListenToMeCheckAdapter(
            Context context,
            ArrayList<Elementos> items,
            boolean highlightSelected
    ) {
        // Passes 0 as the resource id because getView inflates its own layout.
        super(context, 0, items);
        this.highlightSelected = highlightSelected;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent
    ) {
        Elementos user = getItem(position);
        SparseBooleanArray sparseArray =
                new SparseBooleanArray();

        if (convertView == null) {
            convertView =
                    LayoutInflater
                            .from(getContext())
                            .inflate(
                                    R.layout.listamenu_escuchame,
                                    parent,
                                    false
                            );
        }

        CheckedTextView opcText =
                convertView.findViewById(R.id.txtOpc2);

        opcText.setText(user.getText());

        // Both branches set a background, so a recycled row drops the previous item's highlight.
        // State 10 gets layerlist_pressed, and any other state gets the normal item drawable.
        if (highlightSelected) {
            convertView.setBackgroundResource(
                    user.getState() == 10
                            ? R.drawable.layerlist_pressed
                            : R.drawable.change_color_item_listentomedialog
            );
        }

        return convertView;
    }
}
