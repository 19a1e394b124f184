/*
 * Binds Elementos rows to the listamenu_config layout: the icon, a black title and an activated
 * state taken from the row's state and its inverted flag. The title view is set up by its runtime
 * type. An AutoSizeCheckedText gets the title as is. An AdjustChecked gets a line limit from the
 * word count before its text. Any other view is cast to TextView.
 */
package com.pelrelio.parent.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.component.AdjustChecked;
import com.pelrelio.parent.component.AutoSizeCheckedText;

import java.util.ArrayList;

public class ConfigAdapter extends ArrayAdapter<Elementos> {

	public ConfigAdapter(Context context, ArrayList<Elementos> items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Elementos entry = getItem(position);
		if (convertView == null) {
			// A recycled view is reused; a new one is inflated without attaching it to the parent.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_config, parent, false);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.imgLogo3);
		img.setImageResource(entry.getIconId());
		// Stores the icon id as a tag under help_show_item, so getTag with that key returns it.
		img.setTag(R.id.help_show_item, entry.getIconId());
		View texName = convertView.findViewById(R.id.txtOpc);
		try {
			if (texName instanceof AutoSizeCheckedText) {
				AutoSizeCheckedText texView = (AutoSizeCheckedText) texName;
				texView.setText(entry.getTitle());
				int colors = parent.getContext().getResources().getColor(R.color.black);
				texView.setTextColor(colors);
			} else if (texName instanceof AdjustChecked) {
				AdjustChecked texView = (AdjustChecked) texName;
				String labelText = entry.getTitle();
				int nw = AdjustChecked.countWords(labelText);
				// Words are whitespace runs. For example, "Block" gives 1 and so one line, and
				// "Allow all calls" gives 3 and so two lines. An empty title gives 0 and so one
				// line.
				if (nw < 2) {
					// The limit is set before setText, so the resize that follows the text change
					// uses the new limit.
					texView.setMaxLines(1);
				} else {
					texView.setMaxLines(2);
				}
				texView.setText(labelText);
				int colors = parent.getContext().getResources().getColor(R.color.black);
				texView.setTextColor(colors);
			} else {
				TextView texView = (TextView) texName;
				texView.setText(entry.getTitle());
				int colors = parent.getContext().getResources().getColor(R.color.black);
				texView.setTextColor(colors);
			}
		} catch (Exception e) {
		}

		// An inverted item is shown as active while its state is 0
		if (entry.inverted != 0) {
			// A state other than 0 or 1 leaves the activation a recycled view already had.
			if (entry.getState() == 0) {
				convertView.setActivated(true);
			} else if (entry.getState() == 1) {
				convertView.setActivated(false);
			}
		} else {
			if (entry.getState() == 1) {
				convertView.setActivated(true);
			} else if (entry.getState() == 0) {
				convertView.setActivated(false);
			}
		}

		return convertView;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
