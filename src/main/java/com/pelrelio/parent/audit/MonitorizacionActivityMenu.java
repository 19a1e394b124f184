/*
 * Shows the monitoring menu for the selected child's phone: a two-row list that opens either the
 * internet history screen or the analysis screen. onCreate gets the shared ChatSyncManager and
 * builds the layout, top bar and list only when a manager is returned. syncListener is registered
 * with the manager in onResume and removed in onPause. Its callbacks show or hide a wait dialog,
 * restart polling and close the task on failure, or refresh the status line and show the next
 * parent notification on cancellation.
 */
package com.pelrelio.parent.audit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;

import java.util.ArrayList;

public class MonitorizacionActivityMenu
		extends androidx.appcompat.app.AppCompatActivity
		implements
		AdapterView.OnItemClickListener,
		OnBackPressedListener
{
	
	private ListView listView;
	private ArrayList<Elementos> items;
	private ElementosAdapter adapter;
	private TextView statusText;
	
	private ChatSyncManager syncManager = null;
	private WaitDialog2 activityHelper = null;
	/**
	 * True only between onResume and onPause. syncListener checks it, so the wait dialog is not
	 * shown for a paused activity.
	 */
	private boolean resumed = false;
	
	StatusListener syncListener = new StatusListener()
	{
		
		@Override
		public void onResult(boolean result)
		{
			try
			{
				// The wait dialog reacts only while resumed is set: a false result shows it and
				// a true result dismisses it.
				if (activityHelper != null && resumed)
				{
					if (!result)
					{
						activityHelper.show();
					}
					else
					{
						activityHelper.dismiss(true);
					}
				}
			} catch (Exception e)
			{
			}
		}
		
		@Override
		public void onFailure()
		{
			// Restarts the manager's polling and then closes this activity together with its task;
			// nothing happens when the manager is null.
			try
			{
				if (syncManager != null)
				{
					syncManager.startPolling();
					finishAndRemoveTask();
				}
			} catch (Exception e)
			{
			}
		}
		
		@Override
		public void onCancelled()
		{
			try
			{
				// Refreshes the top-bar status first, then shows the next stored notification for
				// the selected phone.
				updateStatus();
				new ParentNotificationStore(MonitorizacionActivityMenu.this, PhoneList.SELECTED).showNext(MonitorizacionActivityMenu.this);
			} catch (Exception e)
			{
			}
		}
	};
	
	ActionBarHelper.ActionBarListener uiActions = new ActionBarHelper.ActionBarListener()
	{
		@Override
		public void onTitleClick()
		{
			try
			{
				int popupLayout = 64;
				int helpResource = R.array.help_menumonitoring;
				TouchHintLayout.OverlayListener overlayListener = new TouchHintLayout.OverlayListener()
				{
				
				};
				ActionBarHelper.showHelp(MonitorizacionActivityMenu.this, popupLayout, helpResource, overlayListener);
			} catch (Exception e)
			{
			}
		}
		
		@Override
		public void onInfoClick()
		{
			try
			{
				// Shows the device picker only when more than one device is available; with one
				// device, the tap does nothing.
				DeviceSelectDialog deviceDialog = new DeviceSelectDialog(MonitorizacionActivityMenu.this, ParentList.ROL_CHANGE_INTERNET);
				if (deviceDialog.hasMultipleDevices())
				{
					deviceDialog.show();
				}
			} catch (Exception e)
			{
			}
		}
	};
	
	/**
	 * Writes the selected phone's child name and connection flag from SettingsStore into the
	 * top-bar status text. On any failure, the text stays as it was.
	 */
	private void updateStatus()
	{
		try
		{
			SettingsStore store = SettingsStore.getInstance(this);
			String childName = store.getChildName(PhoneList.SELECTED);
			boolean connected = store.isConnected(PhoneList.SELECTED);
			ActionBarHelper.setStatusText(this, statusText, childName, connected);
		} catch (Exception e)
		{
		}
	}
	
	@Override
	public void onWaitDialogBackPressed()
	{
		finish();
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// Calls finish after the default back handling, so the activity closes whatever that
		// handling did.
		super.onBackPressed();
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When no manager is returned, no content view is set and listView, items and statusText
		// stay null. The calls on syncManager in onResume and onPause then throw inside their try
		// blocks, and the exceptions are swallowed.
		syncManager = ChatSyncManager.getInstanceOrRedirect(this);
		
		// The dialog is created whether or not a manager exists, so onPause can always reach it.
		activityHelper = new WaitDialog2(this, this);
		
		if (syncManager != null)
		{
			setContentView(R.layout.activity_monitorizacion);
			findViewById(R.id.baseLayout);
			SettingsStore.getInstance(getApplicationContext());
			statusText = ActionBarHelper.setupTopBar(null, this, getString(R.string.monitorizacion), uiActions);
			updateStatus();
			listView = (ListView) findViewById(R.id.lista);
			items = new ArrayList<Elementos>();
			
			populateList();
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
	{
		// Routes by the id that the adapter reports for the tapped row: 0 opens
		// ActivityInternetHistory, 1 opens AnalisisActivity, and any other id does nothing.
		if (parent.getItemIdAtPosition(position) == 0)
		{
			Intent screenIntent = new Intent(MonitorizacionActivityMenu.this,
					ActivityInternetHistory.class);
			
			startActivity(screenIntent);
		}
		else if (parent.getItemIdAtPosition(position) == 1)
		{
			Intent screenIntent = new Intent(MonitorizacionActivityMenu.this, AnalisisActivity.class);
			startActivity(screenIntent);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Clears resumed before removing the listener, so a late result cannot show the
			// dialog, and then hides any dialog still open.
			resumed = false;
			syncManager.removeListener(syncListener);
			activityHelper.dismiss(true);
		} catch (Exception e)
		{
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// Sets resumed before registering, so the listener's check already passes on its first
			// callback.
			resumed = true;
			syncManager.addListener(syncListener);
		} catch (Exception e)
		{
		}
	}
	
	public void populateList()
	{
		// Row order sets positions, with history first and analysis second; onItemClick relies on
		// the adapter's ids for these rows.
		items.add(new Elementos(getString(R.string.historialinternet), R.drawable.ic_http_black_24dp, 2));
		items.add(new Elementos(getString(R.string.analisis), R.drawable.ic_insert_chart_black_24dp, 2));
		adapter = new ElementosAdapter(this, items);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}
	
}
