package com.pelrelio.parent.modeofuse;

import android.content.Context;
import android.util.SparseBooleanArray;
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
 * Adapter for the main grid of ModeOfUseActivity, which always gets a list with one entry.
 */
public class ModeOfUseMainAdapter extends ArrayAdapter<Elementos> {


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public ModeOfUseMainAdapter(Context context, ArrayList<Elementos> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Elementos user = getItem(position);
        SparseBooleanArray sparseArray = new SparseBooleanArray();
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_modosuso_main, parent, false);
        }
        // Lookup view for data population

        ImageView icon = (ImageView) convertView.findViewById(R.id.imgLogo3);
        // Populate the data into the template view using the data object

        icon.setImageResource(user.getImageId());
        icon.setTag(R.id.help_show_item, user.getImageId());

        // Lookup view for data population

        TextView opc = (TextView) convertView.findViewById(R.id.txtOpc);
        // Populate the data into the template view using the data object

        opc.setText(user.getText());
        // The color is set on every bind, so a recycled cell always shows black text.
        opc.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        // State 10 marks an entry whose setting is on and 9 one that is off. Any other state
        // leaves the recycled activated flag untouched.
        if (user.getState() == 10) {

            convertView.setActivated(true);

        } else if (user.getState() == 9) {

            convertView.setActivated(false);

        }

        /**
         * Enable or disable the views based from list
         * with enabled value
         */
        icon.setEnabled(user.isEnabled());
        opc.setEnabled(user.isEnabled());
        // The row's enabled flag is what ModeOfUseActivity.onItemClick checks before it allows any
        // change.
        convertView.setEnabled(user.isEnabled());

        // Return the completed view to render on screen
        return convertView;
    }

}
