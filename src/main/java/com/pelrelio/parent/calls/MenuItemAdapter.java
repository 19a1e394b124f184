/*
 * Renders menu entries (Elementos) as rows with an icon and a title in the Barlow regular font.
 * Entries of type 11 are drawn disabled, with a fixed phone-disabled icon, grey italic text and no
 * focus. All other entries get their own icon, black text and the focus flags the row had when it
 * was first inflated. Those flags are saved in the view's tag, so a recycled row that was disabled
 * can be restored.
 */
package com.pelrelio.parent.calls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<Elementos> {

    public MenuItemAdapter(Context context, ArrayList<Elementos> menu) {
        super(context, 0, menu);
    }

    @Override
    public int getViewTypeCount() {
        // A single view type lets any recycled row be reused for any entry, which is why every
        // call resets the icon, text, colour and focus state.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Elementos menu = getItem(position);
        SparseBooleanArray selectedItems = new SparseBooleanArray();

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_call,
                    parent, false);
            // The original focusable and focusable-in-touch-mode flags are captured once, at
            // inflation, before any type 11 entry can change them; the else branch reads them
            // back.
            convertView.setTag(new boolean[]{convertView.isFocusable(),
                    convertView.isFocusableInTouchMode()});
        }

        ImageView icono = (ImageView) convertView.findViewById(R.id.imgLogo);
        icono.setImageResource(menu.getIconId());
        icono.setTag(R.id.help_show_item, menu.getIconId());

        TextView opcion = (TextView) convertView.findViewById(R.id.txtOpc2);
        opcion.setText(menu.getTitle());
        opcion.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(),
                R.font.barlow_regular), Typeface.NORMAL));
        opcion.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        // Type 11 replaces the icon and icon tag set above with the phone-disabled icon, and the
        // row is made non-focusable and disabled.
        if(menu.getType() == 11) {
            icono.setImageResource(R.drawable.ic_contact_phonedisabled_black_24dp);
            icono.setTag(R.id.help_show_item, R.drawable.ic_contact_phonedisabled_black_24dp);
            opcion.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            opcion.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            //HIGHLIGHTS
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);
            convertView.setEnabled(false);
            convertView.setActivated(false);
            //HIGHLIGHTS
        } else {
            boolean[] focoInicial = (boolean[]) convertView.getTag();
            convertView.setFocusable(focoInicial[0]);
            convertView.setFocusableInTouchMode(focoInicial[1]);
            convertView.setEnabled(true);
        }

        return convertView;
    }
}
