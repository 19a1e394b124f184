/*
 * Renders Elementos items as checkable list rows, each with an icon and a single CheckedTextView
 * title. It follows the same view-holder and status-driven styling pattern as the advanced options
 * list, but has no image cache lookup and no details text. getView reuses rows through a holder
 * stored in the view tag, which also keeps the row's original background and typeface. The icon is
 * set from the item's resource id and is replaced by the item's drawable when one exists. The
 * check mark follows the item's status, and status 11 switches the row to a greyed, italic,
 * blank-icon look.
 */
package com.pelrelio.parent.advanced;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class ElementsAdapter  extends ArrayAdapter<Elementos>{
    /**
     * Holds the two icon resource ids added in the constructor; getView tests each item's icon id
     * against this list.
     */
    private ArrayList<Integer> iconResIds = new ArrayList< Integer > (  );
    public ElementsAdapter(Context context, ArrayList<Elementos> users) {
        super(context, 0, users);
        iconResIds.add ( R.drawable.ic_settings_disabled_black_24dp );
        iconResIds.add ( R.drawable.ic_info_outline_black_24dp );

    }

    private static class ElementViewHolder {
        CheckedTextView optionText;
        Drawable background;
        Typeface typeface;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Elementos el = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ElementViewHolder viewHolder;
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        // ViewHolder just keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.

        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            convertView = LayoutInflater.from ( getContext () ).inflate ( R.layout.listamenu_check2, parent, false );
            // A new holder captures the original background and typeface so that later binds of
            // this recycled row can restore them.
            viewHolder = new ElementViewHolder ();

            viewHolder.optionText = (CheckedTextView)convertView.findViewById ( R.id.txtOpc2 );
            viewHolder.background = convertView.getBackground ();
            viewHolder.typeface = viewHolder.optionText.getTypeface ();
            // Cache the viewHolder object inside the fresh view
            convertView.setTag ( viewHolder );

        } else {
            viewHolder = (ElementViewHolder) convertView.getTag ();
        }

        ImageView logo = (ImageView) convertView.findViewById (  R.id.imgLogo );

        // The resource id is set and tagged first, so help_show_item records that id even when a
        // drawable icon replaces the image just below.
        logo.setImageResource ( el.getIconResId() );
        logo.setTag ( R.id.help_show_item, el.getIconResId() );

        if (el.getIcon () != null ){
            logo.setImageDrawable ( el.getIcon() );
        }

        if (iconResIds.contains ( el.getIconResId () )) {

        }

        viewHolder.optionText.setText ( el.getTitle() );
        // Text colour is reset to black on each bind, undoing the grey applied for status 11 on a
        // reused row.
        viewHolder.optionText.setTextColor ( parent.getContext().getResources ().getColor ( R.color.black ) );
        // Status 6 gives an unchecked ic_checkbox and status 5 a checked ic_checkedbox. Statuses 4
        // and 3 give lock icons that are unchecked and checked respectively. Any other status
        // except 11 leaves the check mark as it was.
        if (el.getStatus () == 6) {
            viewHolder.optionText.setCheckMarkDrawable ( R.drawable.ic_checkbox );
            viewHolder.optionText.setChecked ( false );
        } else if (el.getStatus () == 5) {
            viewHolder.optionText.setCheckMarkDrawable ( R.drawable.ic_checkedbox );
            viewHolder.optionText.setChecked ( true );
        }

        if (el.getStatus () == 4) {
            viewHolder.optionText.setCheckMarkDrawable ( R.drawable.ic_https_black_24dp );
            viewHolder.optionText.setChecked ( false );
        } else if (el.getStatus () == 3) {
            viewHolder.optionText.setCheckMarkDrawable ( R.drawable.ic_lock_open_black_24dp );
            viewHolder.optionText.setChecked ( true );
        }

        // Tested last, so status 11 overrides the marks above: it removes the check mark, blanks
        // the logo and its tag, and makes the text grey and italic.
        if (el.getStatus () == 11){
            convertView.setBackgroundResource ( R.drawable.layerlist_disabled );
            logo.setImageResource ( R.drawable.vacio );
            logo.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.optionText.setTextColor ( parent.getContext ().getApplicationContext ().getResources ().getColor ( R.color.grey_700 ) );
            viewHolder.optionText.setTypeface ( Typeface.create ( ResourcesCompat.getFont(getContext (), R.font.barlow_regular ), Typeface.ITALIC ));
            viewHolder.optionText.setCheckMarkDrawable ( null );
            viewHolder.optionText.setChecked ( false );

        } else {
            // Any other status restores the background and typeface captured when the row was
            // inflated.
            convertView.setBackground ( viewHolder.background );
            viewHolder.optionText.setTypeface ( viewHolder.typeface );
        }
        return convertView;
    }
    /**
     * Declares two view types to the list; the inherited getItemViewType puts every row in type 0.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
