/*
 * Binds each AppItem to a recycled planner row. It loads the item's icon from IconCache by display
 * name, falling back to the launcher icon. It then uses the order, flags and pinned state to
 * decide whether the row is checked and whether it is drawn disabled. Disabled rows get a grey
 * italic label and a grayscale icon. The label shows the package name on every row.
 */
package com.pelrelio.parent.planner;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;

/**
 * Shows apps in the planner list. Order 5 rows (chosen) are checked, and other rows are greyed out
 * unless they have non-zero flags and are pinned.
 */
public class PlannerAdapter extends ArrayAdapter<AppItem> {
	private Context context;
	/**
	 * Keeps the label view in each row's tag so a reused row skips the lookup.
	 */
	private static class ViewHolder {
        CheckedTextView text;
	}
    /**
     * Reassigned on every getView call to the holder of the row being bound, and read only within
     * that call.
     */
    private ViewHolder holder;

    public PlannerAdapter(Context context, ArrayList<AppItem> apps) {
        super(context, 0, apps);
        this.context = context;
    }

    /**
     * Splits rows by index parity, so a row from an even position is only recycled into another
     * even position; getViewTypeCount returns 2 to cover both values, 0 and 1.
     */
    @Override
    public int getItemViewType(int pos){
        return pos%2;
    }
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        final AppItem item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_apps_scheduler, parent, false);
            holder = new ViewHolder();
            holder.text = (CheckedTextView)convertView.findViewById(R.id.txtOpc2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final ImageView img0 = (ImageView)convertView.findViewById(R.id.imgLogo);
        Drawable icon = null;
        // Any exception from the cache leaves icon null, so the launcher icon below is used
        // instead.
        try {
            icon = IconCache.loadIcon(context, item.getDisplayName());
        }
        catch (Exception e) {
            // falls back to the launcher icon below
        }
        if (icon==null) {
            icon = parent.getContext().getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
        }

        // Order 5 marks a chosen app; every other order leaves the row unchecked.
        boolean choosed = item.getOrder()== 5 ? true : false;

        // For any order other than 5, flags of 0 disable the row, and non-zero flags disable it
        // unless the item is pinned. For example, order 3 with flags 2 and unpinned gives a
        // disabled row, while the same item pinned stays enabled.
        boolean notAllowed = false;
        // Order 5 rows are never disabled, whatever their flags or pinned state.
        if (item.getOrder() != 5) {
            if (item.getFlags() == 0) {
                notAllowed = true;
            }
            if (!notAllowed) {
                if (!item.isPinned()) {
                    notAllowed = true;
                }
            }
        }
        // Same view as holder.text; both references are used below.
        final CheckedTextView txt = (CheckedTextView)convertView.findViewById(R.id.txtOpc2);
        if (notAllowed) {
            convertView.setBackgroundResource(R.drawable.layerlist_planner_app_disabled);
            txt.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.barlow_regular);
            Typeface otf = Typeface.create(typeface, Typeface.ITALIC);
            txt.setTypeface(otf);
            // Only disabled rows get the grayscale copy. Colour, typeface and background are set
            // in both branches so a recycled row does not keep the other branch's look.
            icon = ActionBarHelper.toGrayscale(icon);
            holder.text.setChecked(choosed);
        }
        else {
            convertView.setBackgroundResource(R.drawable.layerlist);
            holder.text.setChecked(choosed);
            txt.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.black));
            Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.barlow_regular);
            Typeface otf = Typeface.create(typeface, Typeface.NORMAL);
            txt.setTypeface(otf);
        }
        holder.text.setText(item.getPackageName());
        img0.setImageDrawable(icon);

        // Only orders 5 and 6 set the activated state. For any other order, a recycled view keeps
        // the state from its previous row.
        if (item.getOrder() == 5) {
            convertView.setActivated(true);
        }
        else if (item.getOrder() == 6) {
            convertView.setActivated(false);
        }
        return convertView;
	}
}
