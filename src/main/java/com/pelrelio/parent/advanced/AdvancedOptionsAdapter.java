/*
 * Renders each AdvancedOtherParentOptions item as a list row with an icon, a title carrying a
 * check mark, and a details line. getView inflates a row or reuses a recycled one. On first
 * inflation it stores the two CheckedTextViews, plus the row's original background and typeface,
 * in a ViewHolder kept as the view tag, so that a reused row can be put back to its original look.
 * The icon comes first from ImageCache by the item's icon key, then from the item's own drawable,
 * then from its resource id. The check mark drawable and checked state follow the item's numeric
 * status, and status 11 overrides everything into a greyed, italic row.
 */
package com.pelrelio.parent.advanced;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.familychat.service.ImageCache;

import java.util.ArrayList;

public class AdvancedOptionsAdapter extends ArrayAdapter<AdvancedOtherParentOptions> {

    public AdvancedOptionsAdapter(Context context, ArrayList<AdvancedOtherParentOptions> users) {
        // Passes 0 as the layout resource because getView inflates its own layout instead of using
        // ArrayAdapter's default text binding.
        super(context, 0, users);
    }

    /**
     * The default background and typeface are captured once, when the row is first inflated, so a
     * recycled row last styled for status 11 can be restored.
     */
    private static class ViewHolder {
        CheckedTextView checkOption;
        CheckedTextView detailsText;
        Drawable defaultBackground;
        Typeface defaultTypeface;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AdvancedOtherParentOptions ap = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

        if (convertView == null) {
            // Inflating against parent with attachToRoot false gives the root proper layout params
            // while leaving attachment to the list.
            convertView = LayoutInflater.from ( getContext () ).inflate ( R.layout.listamenu_checkadvancedparent, parent, false );
            viewHolder = new ViewHolder ();
            viewHolder.checkOption = ((CheckedTextView) convertView.findViewById ( R.id.txtOpc2 ));
            viewHolder.detailsText =  ((CheckedTextView) convertView.findViewById ( R.id.txtDetails ));
            viewHolder.defaultBackground = convertView.getBackground ();
            viewHolder.defaultTypeface = viewHolder.checkOption.getTypeface ();
            convertView.setTag ( viewHolder );
        } else {
            viewHolder = (ViewHolder) convertView.getTag ();
        }
        ImageView logo = (ImageView) convertView.findViewById (R.id.imgLogo);
        // A cached image for the item's icon key takes priority over the item's own icon.
        Drawable drawable = ImageCache.getDrawable(convertView.getContext (), ap.getIconKey(), true, true);
        if (drawable == null){
            if (ap.getIcon() != null){
                logo.setImageDrawable ( ap.getIcon());
            } else {
                logo.setImageResource ( ap.getIconResId() );
                // The resource id is also stored under help_show_item; only this branch and the
                // status 11 branch write that tag.
                logo.setTag ( R.id.help_show_item, ap.getIconResId() );
            }
        } else {
            // The cast requires the cache to return a BitmapDrawable; its bitmap is rebuilt as a
            // round drawable.
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            logo.setImageDrawable(ImageUtils.toRoundDrawable(getContext (), bitmap));
        }
        viewHolder.detailsText.setText ( ap.getDetails() );
        ap.getTitle ();
        viewHolder.checkOption.setText ( ap.getTitle() );
        // Text colour is reset to black on every bind so the grey set for status 11 does not carry
        // over to a reused row.
        viewHolder.checkOption.setTextColor ( parent.getContext().getResources ().getColor ( R.color.black ) );

        // Only statuses 0, 1, 3, 4, 5, 6 and 11 change the check mark; status 5 sets the drawable
        // without touching the checked state.
        if (ap.getStatus () == 6) {
            viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_subbuild_black_24dp );
            viewHolder.checkOption.setChecked ( false );
        } else if (ap.getStatus () == 5) {
            viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_subbuild_black_24dp );
        }

        if (ap.getStatus () == 4) {
            viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_https_black_24dp );
            viewHolder.checkOption.setChecked ( false );
        } else if (ap.getStatus () == 3) {
            viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_lock_open_black_24dp );
            viewHolder.checkOption.setChecked ( true );

        }

        // For statuses 1 and 0 the outcome depends on whether the title equals one of seven string
        // resources. Matching titles get checkbox drawables with the checked state reversed:
        // status 1 gives an unchecked ic_checkedbox and status 0 a checked ic_checkbox. Other
        // titles get activated with checked true, or desactivated with checked false.
        if (ap.getStatus () == 1) {
            // Titles are compared with localized strings, so the match depends on the resources of
            // the current locale.
            if (ap.getTitle ().equals ( getContext ().getString ( R.string.permitirentrantes ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.permitirsalientes ) )
                    || ap.getTitle ().equals ( getContext ().getString ( R.string.permitirtodoent ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.bloquewhitelistent ) )
                    || ap.getTitle ().equals ( getContext ().getString ( R.string.bloqueoblacklistent ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.horario ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.contestame ) )
            ) {
                viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_checkedbox );
                viewHolder.checkOption.setChecked ( false );
            }else {
                viewHolder.checkOption.setChecked ( true );
                viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.activated );
            }

        } else if (ap.getStatus () == 0) {

            if (ap.getTitle ().equals ( getContext ().getString ( R.string.permitirentrantes ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.permitirsalientes ) )
                    || ap.getTitle ().equals ( getContext ().getString ( R.string.permitirtodoent ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.bloquewhitelistent ) )
                    || ap.getTitle ().equals ( getContext ().getString ( R.string.bloqueoblacklistent ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.horario ) ) || ap.getTitle ().equals ( getContext ().getString ( R.string.contestame ) )
            ) {
                viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.ic_checkbox );
                viewHolder.checkOption.setChecked ( true );
            } else {
                viewHolder.checkOption.setChecked ( false );
                viewHolder.checkOption.setCheckMarkDrawable ( R.drawable.desactivated );
            }
        }
        // Status 11 is tested last, so it overrides any check mark set above: the mark is removed,
        // the logo is blanked, and the text turns grey and italic.
        if (ap.getStatus () == 11){
            convertView.setBackgroundResource ( R.drawable.layerlist_disabled );
            logo.setImageResource ( R.drawable.vacio );
            logo.setTag ( R.id.help_show_item, R.drawable.vacio);
            viewHolder.checkOption.setTextColor ( parent.getContext ().getApplicationContext ().getResources ().getColor ( R.color.grey_700 ) );
            viewHolder.checkOption.setTypeface ( Typeface.create ( ResourcesCompat.getFont(getContext (), R.font.barlow_regular), Typeface.ITALIC ));
            viewHolder.checkOption.setCheckMarkDrawable ( null );
            viewHolder.checkOption.setChecked ( false );

        } else {
            // Any other status restores the background and typeface captured at inflation, undoing
            // status 11 styling left on a recycled row.
            convertView.setBackground ( viewHolder.defaultBackground );
            viewHolder.checkOption.setTypeface ( viewHolder.defaultTypeface );
        }
        return convertView;
    }
    /**
     * Reports two view types to the list; getItemViewType is inherited, so every row reports type
     * 0.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
