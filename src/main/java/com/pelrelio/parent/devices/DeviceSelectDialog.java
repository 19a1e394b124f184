/*
 * Shows a dialog listing the devices from PhoneList that pass an access check; picking one makes
 * it the current device and closes the dialog. The constructor builds the filtered list once.
 * onCreate wires that list to a DeviceListAdapter and registers an image listener that redraws
 * rows when photos arrive, and dismiss unregisters it.
 */
package com.pelrelio.parent.devices;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.PhoneList;

import java.util.ArrayList;

public class DeviceSelectDialog extends Dialog implements AdapterView.OnItemClickListener{
	private PhoneList phoneList=null;
	private DeviceListAdapter adapter=null;
	private ListView listView=null;
	private Activity parentActivity=null;
	private ArrayList<PhoneData> devices;
	/**
	 * Zero means no filtering; any other value is checked against each device's parent admin
	 * entry.
	 */
	private int accessLevel=0;

	public DeviceSelectDialog(Activity parent,int adminLevel) {
		super(parent);
		parentActivity=parent;
		accessLevel=adminLevel;
		phoneList=new PhoneList(getContext());
		devices=new ArrayList<PhoneData>();
		ArrayList<PhoneData> allDevices=phoneList.getList();
		for(int i=0; i<allDevices.size();i++){
			PhoneData device=allDevices.get(i);
			ParentData myEntry=new ParentList(parent, device.snumber).getParent();
			// With a nonzero level, a device is kept only when ParentList.canAllow accepts the
			// admin value of that device's parent entry for the requested level.
			boolean fit=accessLevel!=0 ? ParentList.canAllow(myEntry.admin,accessLevel):true;
			if (fit)
				devices.add(device);
		}
	}
	
	/**
	 * True only when more than one device passed the filter: two kept devices give true, one or
	 * none give false.
	 */
	public boolean hasMultipleDevices(){
		boolean hasMultiple=false;
		try{
			hasMultiple=devices.size()>1;
		}
		catch (Exception e) {}	
		return hasMultiple;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		try{
			// Removes the listener added in onCreate so the cache stops calling back into this
			// dialog once it is closed.
			ImageCache.removeListener(imageListener);
		}
		catch(Exception e){}	
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_select_device);
        	getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);
    		adapter=new DeviceListAdapter(parentActivity, devices);
    		listView=(ListView) findViewById(R.id.listaDisp);
    		listView.setAdapter(adapter);
    		listView.setOnItemClickListener(this);
    		ImageCache.addListener(imageListener);
    	}
    	catch(Exception e){}
    }
    
    ImageCache.ImageListener imageListener=new ImageCache.ImageListener(){
		@Override
		public void onImageUpdated(String uid){
			try{
				// Redraws every row so a newly cached photo replaces the default icon; the uid is
				// not used to narrow the refresh.
				adapter.notifyDataSetChanged();;
			}
			catch(Exception e){
			}
		}
	};
	
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    try{
	        // Indexes the filtered list, the same list the adapter displays, so click positions
	        // line up with rows.
	        PhoneData data = devices.get(position);
        	String phoneNumber=data.getSnumber();
			phoneList.selectDevice(phoneNumber);
			dismiss();
	    }
	    catch(Exception e){
	    }
	}
}
