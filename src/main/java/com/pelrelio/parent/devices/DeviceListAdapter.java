/*
 * Renders each PhoneData as a list row with the child's photo, name and a state icon. Names, photo
 * ids and connection state come from SettingsStore, looked up by the entry's snumber. getView
 * reuses recycled rows through a ViewHolder and resets the image to a default icon, then swaps in
 * a rounded cached photo when ImageCache has one. It styles text and icon tint by whether the row
 * is the selected device, and the entry's getAccion value picks the check mark drawable and
 * checked state.
 */
package com.pelrelio.parent.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<PhoneData>{
	private Context context=null;
	/**
	 * Holds the row's CheckedTextView so a recycled row skips that lookup; the image view is still
	 * found on every call.
	 */
	private static class ViewHolder {
		CheckedTextView checkedText;
	}

	public DeviceListAdapter(Context context, ArrayList<PhoneData> entryList) {
    	super(context, 0, entryList );
    	this.context=context;
    }

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The store maps a snumber to the child's uid, name and connection state; the uid is the
		// key for the photo in ImageCache.
		SettingsStore store=SettingsStore.getInstance(context);
	    final PhoneData entry = getItem(position);
	    ViewHolder vh;
	    if (view == null) {
	        view = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_device, parent, false);
	        vh = new ViewHolder();
	        vh.checkedText= view.findViewById(R.id.txtOpc2);
	        view.setTag(vh);
	    }
	    else
	        vh = (ViewHolder) view.getTag();
	    String snumber=entry.getSnumber();
	    String uid=store.getChildUid(snumber);
	    ImageView chatImage = (ImageView) view.findViewById(R.id.imgDevice);
	    // Resetting to the default icon first matters for recycled rows: without it, a row whose
	    // child has no cached photo would keep the previous row's picture.
	    chatImage.setImageResource(R.drawable.ic_account_circle_black_24dp);
	    chatImage.setTag(R.id.help_show_item, R.drawable.ic_account_circle_black_24dp);
	    // The cast assumes any non-null result from ImageCache is a BitmapDrawable, whose bitmap
	    // is then turned into a round drawable.
	    BitmapDrawable photo=(BitmapDrawable)ImageCache.getDrawable(context, uid, true, true);
	    if(photo!=null) {
	        BitmapDrawable drawable = photo;
	        Bitmap bmp = drawable.getBitmap();
	        chatImage.setImageDrawable(ImageUtils.toRoundDrawable(context, bmp));
	    }
	    vh.checkedText.setText(store.getChildName(snumber));
	    // Connected children show in bold; the else branch restores normal weight so a recycled
	    // bold row does not stay bold.
	    if (store.isConnected(snumber)){
	        vh.checkedText.setTypeface(vh.checkedText.getTypeface(), Typeface.BOLD);
	    }
	    else{
	        vh.checkedText.setTypeface(vh.checkedText.getTypeface(), Typeface.NORMAL);
	    }
	    // The match against PhoneList.SELECTED ignores case; the selected row gets the selected
	    // colour on both text and icon and is marked activated, every other row gets the base
	    // colour and is deactivated.
	    if(snumber.equalsIgnoreCase(PhoneList.SELECTED)) {
	        vh.checkedText.setTextColor(parent.getContext().getResources().getColor(R.color.deviceBaseSelected));
	        // mutate() gives this row's drawable its own state, so tinting it does not tint other
	        // rows that use the same resource.
	        DrawableCompat.setTint(chatImage.getDrawable().mutate(),ContextCompat.getColor(parent.getContext(), R.color.deviceBaseSelected));
	        view.setActivated(true);
	    }
	    else{
	        vh.checkedText.setTextColor(parent.getContext().getResources().getColor(R.color.deviceBase));
	        DrawableCompat.setTint(chatImage.getDrawable().mutate(),ContextCompat.getColor(parent.getContext(), R.color.deviceBase));
	        view.setActivated(false);
	    }
	    // Values 6 and 5 show an empty and a ticked checkbox; 4 and 3 show a closed and an open
	    // lock, unchecked and checked. The two chains are tested separately, but any one value
	    // matches at most one of them.
	    if (entry.getAccion()==6){
			vh.checkedText.setCheckMarkDrawable(R.drawable.ic_checkbox);
			vh.checkedText.setChecked(false);
	    }
	    else {
		    if (entry.getAccion()==5){
				vh.checkedText.setCheckMarkDrawable(R.drawable.ic_checkedbox);
				vh.checkedText.setChecked(true);
		    }
	    }
	    if (entry.getAccion()==4){
	    	vh.checkedText.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
	    	vh.checkedText.setChecked(false);
	    }
	    else if (entry.getAccion()==3){
	    	vh.checkedText.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
	    	vh.checkedText.setChecked(true);
	    }
	    return view;
	}
}
