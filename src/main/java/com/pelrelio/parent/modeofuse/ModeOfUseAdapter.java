/*
 * Fills each row of a menu list from an Elementos item. It inflates listamenu_modosuso only when
 * no recycled view is passed in. It then binds the logo, the title in black, the activated state
 * and the enabled state from the item at that position. The logo resource id is also stored as a
 * tag on the image under help_show_item.
 */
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

public class ModeOfUseAdapter extends ArrayAdapter<Elementos>{
	public ModeOfUseAdapter(Context context, ArrayList<Elementos> items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Elementos opcionMenu = getItem(position);
		SparseBooleanArray checkedItems = new SparseBooleanArray();

		// A recycled row keeps its previous activated state when the item's selected value is
		// neither 10 nor 9, because neither branch below runs.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.listamenu_modosuso, parent, false);		
		}
		
		ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo3);
		imgLogo.setImageResource(opcionMenu.getLogo());

		imgLogo.setTag(R.id.help_show_item, opcionMenu.getLogo());
		
		TextView txtOpc = (TextView) convertView.findViewById(R.id.txtOpc);
		txtOpc.setText(opcionMenu.getTitle());
		txtOpc.setTextColor(parent.getContext().getResources()
					.getColor(R.color.black));

		// 10 marks the selected option, 9 an unselected one
		if(opcionMenu.getSelected() == 10)
			convertView.setActivated(true);	
		else if(opcionMenu.getSelected() == 9)
			convertView.setActivated(false);

		// The text, the image and the row itself all take the same flag, so a disabled option
		// looks disabled in every part.
		txtOpc.setEnabled(opcionMenu.isEnabled());
		imgLogo.setEnabled(opcionMenu.isEnabled());
		convertView.setEnabled(opcionMenu.isEnabled());

		return convertView;
	}
}
