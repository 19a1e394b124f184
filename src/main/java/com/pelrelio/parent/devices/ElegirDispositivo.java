/*
 * Lists the devices held in PhoneList, lets the user pick the active one and adds new ones by QR
 * scan; tapping a row selects its device and closes the screen. Adding starts from the floating
 * button or the menu item and passes through a confirmation dialog, the scanner and token
 * validation in onActivityResult. It ends in linkNewDevice, which asks the cloud to link the
 * scanned serial and, on some replies, polls once a second until that serial appears locally. The
 * serial field carries the scanned id between these steps and across recreation. A sync status
 * listener, attached while resumed, asks for a child name or rebuilds the list on cancellation.
 */
package com.pelrelio.parent.devices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.MessageDialog;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ChildProfileSync;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

public class ElegirDispositivo extends AppCompatActivity
implements AdapterView.OnItemClickListener{

	private PhoneList deviceStore=null;
	private ListView deviceList;
	private DeviceListAdapter deviceAdapter;
	private ChatSyncManager syncManager=null;
	private TextView statusText=null;
    private ProgressDialog   progressDialog  = null;
    private Dialog   pairingDialog  = null;
    private MessageDialog linkStatusNotifier=null;
    /**
     * Scanned device id, set from a validated QR code and read by linkNewDevice and pollForDevice;
     * empty until a scan succeeds.
     */
    private String serial="";
    /**
     * Created with the activity on the UI thread, so posted polls run there and can touch dialogs
     * directly.
     */
    private Handler handler=new Handler();
    private FloatingActionButton addButton=null;

    StatusListener syncListener=new StatusListener() {
		
		@Override
		public void onResult(boolean result) {
			
		}
		
		@Override
		public void onFailure() {
			// On sync failure, restarts the manager's polling and closes this task; nothing
			// happens when no manager was obtained.
			try {
				if(syncManager!=null){
					syncManager.startPolling();
					finishAndRemoveTask();
				}
			}
			catch (Exception e) {}				
		}
		
		@Override
		public void onCancelled() {
			try {
				// Refreshes the title with the selected child's name and reloads the device store.
				// A non-empty number from findUnnamedDevice becomes the selected device and the
				// user is asked to name it. An empty result closes any name dialog and rebuilds
				// the list.
				SettingsStore store=SettingsStore.getInstance(ElegirDispositivo.this);
				statusText.setText(store.getChildName(PhoneList.SELECTED));
				deviceStore=new PhoneList(ElegirDispositivo.this);
				String phoneNumber=deviceStore.findUnnamedDevice(ElegirDispositivo.this);
				if(!phoneNumber.equals("")){
					deviceStore.selectDevice(phoneNumber);
					showUsernameDialog();
				}
				else{
					dismissPairingDialog();
					setupDeviceList();
				}
			}
			catch (Exception e) {}
		}
	};
	
	ImageCache.ImageListener chatListener=new ImageCache.ImageListener(){
		@Override
		public void onImageUpdated(String uid){
			try{
				// Redraws all rows when any photo updates so cached images replace default icons.
				deviceAdapter.notifyDataSetChanged();;
			}
			catch(Exception e){
			}
		}
	};

	// Checks every second until the scanned device shows up in the list
	private Runnable pollForDevice=new Runnable() {
		@Override
		public void run() {
			PhoneList phone=new PhoneList(ElegirDispositivo.this);
			// Once the serial is found, it becomes the selected device, a refresh is flagged and
			// the spinner closes. Until then the runnable reposts itself with no retry limit;
			// onDestroy removes any pending post.
			if(phone.exists(serial)){
				phone.selectDevice(serial);
				SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefresh(true);
				dismissProgress();
			}
			else handler.postDelayed(pollForDevice,1000);
		}
	};
	
	private void dismissPairingDialog() {
		try{
		    if(pairingDialog!=null){
		    	pairingDialog.dismiss();
		    }
		    // Cleared even when already null, so showUsernameDialog will build a fresh dialog next
		    // time.
		    pairingDialog=null;
		}
		catch(Exception e){}		
	}

	private void dismissProgress() {
		try{
		    if(progressDialog!=null){
		    	progressDialog.dismiss();
		        // Nulling the field lets showProgress create a new spinner later, because it only
		        // builds one when the field is null.
		        progressDialog = null;
		    }
		}
		catch(Exception e){}
		
	}

	private void linkNewDevice() {
		final PhoneList phonestore=new PhoneList(ElegirDispositivo.this);
		// A serial already in the list is simply selected. Otherwise the spinner shows, and
		// linking goes ahead only if SyncUtils reports a connection; if not, the spinner closes.
		if (!phonestore.exists(serial)) {
			showProgress();
			SyncUtils.runIfConnected(ElegirDispositivo.this, new SyncCallback() {
				@Override
				public boolean onFailure() {
					dismissProgress();
					return false;
				}

				@Override
				public void onSuccess() {
					// Link outcomes: failure, an invalid code and a timeout only close the
					// spinner. onLinkRequested keeps the spinner and starts polling, and onLinked
					// closes it and flags a refresh. onWaitingForLink closes it, flags a refresh,
					// tells the user and starts polling.
					CloudCalls.linkDevice(ElegirDispositivo.this, serial, new CloudCalls.LinkListener() {
						@Override
						public void onFailure() {
							dismissProgress();
						}

						@Override
						public void onLinkRequested() {
							handler.postDelayed(pollForDevice,1000);
						}

						@Override
						public void onInvalid() {
							dismissProgress();
						}

						@Override
						public void onTimeout() {
							dismissProgress();
						}

						@Override
						public void onLinked() {
							try{
								dismissProgress();
								SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefresh(true);
							}
							catch(Exception e){}
						}

						@Override
						public void onWaitingForLink() {
							dismissProgress();
							try{
								SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefresh(true);
							}
							catch(Exception e){}
							linkStatusNotifier.show(getResources().getString(R.string.linkdevicewaitlink));
							handler.postDelayed(pollForDevice,1000);
						}
					});
				}
			});
		}
		else{
			phonestore.selectDevice(serial);
		}
	}

	private void showUsernameDialog(){
		SyncUtils.runIfConnected(ElegirDispositivo.this, new SyncCallback() {
			@Override
			public boolean onFailure() {
				return false;
			}

			@Override
			public void onSuccess() {

				// Builds the name prompt only when none is held, so repeated calls do not stack
				// dialogs.
				if(pairingDialog == null ) {
					pairingDialog = new Dialog(ElegirDispositivo.this);
					pairingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					pairingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					pairingDialog.setCancelable(true);
					pairingDialog.setContentView(R.layout.dialogo_username);
					TextView title = pairingDialog.findViewById(R.id.txtTitulo);
					title.setText(R.string.usernamehijo);
					TextView msg = pairingDialog.findViewById(R.id.txtMsg);
					msg.setVisibility(View.GONE);
					final EditText et = pairingDialog.findViewById(R.id.nuevoRegistro);

					Button btnCambiar = pairingDialog.findViewById(R.id.btnOk);
					ButtonSpans.applyOkSpansVariant(ElegirDispositivo.this, btnCambiar);
					btnCambiar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// A non-empty name is saved for the selected device. An empty
								// field, or any exception, closes the dialog and reopens it
								// through showUsernameDialog, which checks the connection again.
								if (et.getText().length() > 0) {
									String username = et.getText().toString();
									ChildProfileSync.setChildName(PhoneList.SELECTED, username, null);
									pairingDialog.dismiss();
									pairingDialog = null;
								} else {
									pairingDialog.dismiss();
									pairingDialog = null;
									showUsernameDialog();
								}
							} catch (Exception e) {
								pairingDialog.dismiss();
								pairingDialog = null;
								showUsernameDialog();
							}
						}
					});
					Button btnNOcambiar = pairingDialog.findViewById(R.id.btnCancel);
					ButtonSpans.applyBackSpans(ElegirDispositivo.this, btnNOcambiar);
					btnNOcambiar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							pairingDialog.dismiss();
							pairingDialog = null;
						}
					});
					pairingDialog.show();
				}
			}
		});
	}
	
    /**
     * Reads the key written in onSaveInstanceState, falling back to an empty serial.
     */
    private void restoreSerial(Bundle state) {
        if (state != null) {
            serial = state.getString("scanSerial", "");
        }
    }
	  
	private void startQrScan() {
		try{
	        Intent intent = new Intent(this, CaptureActivity.class);
	        // Request code 1010 is how onActivityResult recognises the scanner's reply.
	        startActivityForResult(intent, 1010);
		}
		catch (Exception e) {}
	}

	 
    private void showProgress()
    {
    	try{
	        // Only one spinner exists at a time; it is indeterminate and cannot be closed by
	        // touching outside it.
	        if( progressDialog == null ) {
	        	progressDialog = new ProgressDialog(this);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialog.setMessage( getString( R.string.mensDialogProgressLoad ));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setCanceledOnTouchOutside(false);
	            progressDialog.show();
	        }
    	}
    	catch(Exception e){
    		
    	}
    }

	public void setupDeviceList() {	
		// Builds a new adapter from the store's list on every call; onCreate and the cancellation
		// handler both use this to refresh the rows.
		deviceAdapter = new DeviceListAdapter(this, deviceStore.getList());
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(this);
	}
	

	
	/**
	 * Asks for confirmation before scanning: confirm starts the scanner and closes the dialog,
	 * cancel only closes it. The layout's text field is hidden because no input is needed here.
	 */
	public void showAddDeviceDialog()
	{
		try{
			final Dialog addDeviceDialog = new Dialog(this);
		    addDeviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    addDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    addDeviceDialog.setCancelable(true);
		    addDeviceDialog.setContentView(R.layout.dialogo_nuevoregistro);
		
		    TextView title=(TextView)addDeviceDialog.findViewById(R.id.txtTitulo);
		    title.setText(R.string.confirm);
		    TextView msg=(TextView)addDeviceDialog.findViewById(R.id.txtMsg);
		    msg.setText(R.string.areyousurevinc);
		    EditText et=(EditText)addDeviceDialog.findViewById(R.id.nuevoRegistro);
		    et.setVisibility(View.GONE);
		    
		    Button btnCambiar= addDeviceDialog.findViewById(R.id.btnOk);
		    ButtonSpans.applyOkSpansVariant2(this, btnCambiar);
		    btnCambiar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startQrScan();
					addDeviceDialog.dismiss();
				}
			});
		    Button btnNOcambiar=(Button)addDeviceDialog.findViewById(R.id.btnCancel);
		    ButtonSpans.applyBackSpansVariant(this, btnNOcambiar);
		    btnNOcambiar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addDeviceDialog.dismiss();
				}
			});
		    addDeviceDialog.show();
		}
		catch (Exception e) {}
	}
	
	

	@Override
    public void finish() 
    {
        super.finish();
// Plays the slide animation whenever the activity closes, including from the up button, the back
// key and a row tap.
overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
	
	@Override
	public boolean onSupportNavigateUp() {
		 finish();
	     return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1010) {
			if (resultCode == RESULT_OK) {
				if (resultCode == RESULT_OK) {
					try
					{
						String qrResult=intent.getStringExtra("codeqr");
						// Only a "codeqr" extra that passes DurationOptions.isValidToken starts linking.
						// Anything else is ignored without a message.
						if(qrResult!=null){
							if(DurationOptions.isValidToken(ElegirDispositivo.this, qrResult, false)){
								// transformCode turns the validated QR text into the serial that
								// linkNewDevice sends and polls for.
								serial=DurationOptions.transformCode(qrResult);
								linkNewDevice();
							}
						}
					}
					catch(Exception e){
						Log.d("Genio",e.toString());
					}
					
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		linkStatusNotifier=new MessageDialog(this);
		// When no sync manager is returned, onCreate stops here without setting a layout, and
		// later lifecycle calls fall back on their try blocks.
		syncManager=ChatSyncManager.getInstanceOrRedirect(this);
		if(syncManager==null) return;
        ImageCache.addListener(chatListener);
		// Starts with an empty serial and no spinner, then takes any serial saved before
		// recreation.
		serial="";
		progressDialog=null;
		restoreSerial(savedInstanceState);
		SettingsStore store=SettingsStore.getInstance(this);
		deviceStore=new PhoneList(this);
		setContentView(R.layout.activity_elegir_dispositivo);
        addButton =  findViewById( R.id.btn_item_float_add );
		deviceList=(ListView)findViewById(R.id.listaDisp);
		try{
			statusText=ActionBarHelper.setupTitleBar(this, store.getChildName(PhoneList.SELECTED));
		}
		catch(Exception e){
			Log.d("Genio", Log.getStackTraceString(e));
		}
		setupDeviceList();
		// The floating button may be absent from the layout; when present it opens the add dialog,
		// and onCreateOptionsMenu hides the menu's add item so only one add control shows.
		if(addButton !=null){
            addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					showAddDeviceDialog();	
				}
            });
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.chat_menu_add, menu)
	    ;
        MenuItem addItem = menu.findItem( R.id.mnu_add_user );
        if (addButton!=null)
            addItem.setVisible(false);
	    return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        try{
            // Teardown unregisters the image listener, releases the message dialog, cancels any
            // pending device poll and closes an open name dialog. Each step is guarded so one
            // failure does not skip the rest.
            ImageCache.removeListener(chatListener);
        }
        catch(Exception e){
        }

		try{
			linkStatusNotifier.release(true);
		}
		catch (Exception e) {}
		
		try {
			handler.removeCallbacks(pollForDevice);
		}
		catch (Exception e) {}
		
		try{
		    if(pairingDialog!=null){
		    	pairingDialog.dismiss();
		    }
		}
		catch(Exception e){}
	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    try{
	    	// The position indexes the store's list, which is taken to match the order of the list
	    	// the adapter was built from; the chosen device is selected and the screen closes.
	    	ArrayList<PhoneData> phoneList=deviceStore.getList();
	        PhoneData data = phoneList.get(position);
        	String phoneNumber=data.getSnumber();
			deviceStore.selectDevice(phoneNumber);
			finish();
	    }
	    catch(Exception e){
	    }
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.mnu_add_user: {
			    showAddDeviceDialog();
	            return true;
	        }
	        default: {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the sync listener that onResume attaches.
		try{syncManager.removeListener(syncListener);}catch(Exception e){}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    restoreSerial(savedInstanceState);	   
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
		    SettingsStore store=SettingsStore.getInstance(this);
		    // The title shows the selected child's name, refreshed each time the screen returns to
		    // the front.
		    setTitle(store.getChildName(PhoneList.SELECTED));
			syncManager.addListener(syncListener);
		} catch (Exception e) {}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the scanned serial across recreation; restoreSerial reads it back in onCreate and
        // onRestoreInstanceState.
        outState.putString("scanSerial", serial);
        super.onSaveInstanceState(outState);
    }

 
}
