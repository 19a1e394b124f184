package com.pelrelio.parent.navigator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.audit.MonitorizacionActivityMenu;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;

import java.util.ArrayList;

/**
 * Menu de navegación (configuración del filtro y monitorización)
 */
public class MenuNavigatorActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnBackPressedListener {
	/**
	 * Stays null when syncService is null in onCreate, because the top bar is only set up in that
	 * branch.
	 */
	private TextView statusText;
	private ArrayList<Elementos> items;
	private ElementosAdapter adapter;
	private ListView listView;
	// Sincronización
	private ChatSyncManager syncService = null;
	private WaitDialog2 connectionHelper = null;
	private boolean resumed = false;
	// Listener de sincronización
	StatusListener syncListener = new StatusListener(){
		@Override
		public void onResult(boolean result) {
			try {
				// onPause clears resumed before dismissing, so a late result after pausing cannot
				// show the wait dialog again.
				if ((connectionHelper != null) && (resumed)){
					// A false result shows the wait dialog and a true result dismisses it.
					if (!result){
						connectionHelper.show();
					} else {
						connectionHelper.dismiss(true);
					}
				}
			} catch (Exception e){
			}
		}
		@Override
		public void onFailure() {
			try {
				// On failure, polling is restarted and the whole task is closed. Nothing happens
				// if syncService is null.
				if (syncService != null){
					syncService.startPolling();
					finishAndRemoveTask();
				}
			} catch (Exception e){
			}
		}	
		@Override
		public void onCancelled() {
			// Refresca el estado de la conexión
			try {
				// Refreshes the selected child's name and connection state, then shows the next
				// pending notification for that child.
				refreshStatus();
				new ParentNotificationStore(MenuNavigatorActivity.this, PhoneList.SELECTED).showNext(MenuNavigatorActivity.this);
			} catch (Exception e){
			}
		}
	};
	/**
	 * Refrescar el estado (conectado o no)
	 */
	private void refreshStatus(){
		try {
			// Hijo seleccionado
			SettingsStore settings = SettingsStore.getInstance(this);
			String name = settings.getChildName(PhoneList.SELECTED);
			boolean connected  = settings.isConnected(PhoneList.SELECTED);
			ActionBarHelper.setStatusText(this, statusText, name, connected);
		} catch (Exception e){
		}
	}
	/**
	 * Listener para el menú del topBar
	 */ 
	ActionBarHelper.ActionBarListener menuListener = new ActionBarHelper.ActionBarListener(){
		@Override
		public void onTitleClick() {
			try {
				 ActionBarHelper.showHelp(MenuNavigatorActivity.this, 64, R.array.help_menunavigator, new TouchHintLayout.OverlayListener(){
				 });
			} catch (Exception e){	
			}
		}
		@Override
		public void onInfoClick() {
			try {
				DeviceSelectDialog deviceDialog = new DeviceSelectDialog(MenuNavigatorActivity.this, ParentList.ROL_CHANGE_INTERNET);	
				// The dialog opens only when hasMultipleDevices() allows it.
				if (deviceDialog.hasMultipleDevices()){
					deviceDialog.show();
				}
			} catch (Exception e){
			}
		}
	};
	// Operaciones sobre la actividad
	@Override
	public void onWaitDialogBackPressed(){
		finish();
	}
	@Override
	public void finish(){
		super.finish();
		// This runs after super.finish(), so every exit path (back, up and onWaitDialogBackPressed) slides
		// out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	/**
	 * Atrás de la barra de navegación
	 */
	@Override
    public boolean onSupportNavigateUp(){
		finish();
		return true;
	}
	/**
	 * Botón Atrás
	 */
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Listener de sincronización
		syncService = ChatSyncManager.getInstanceOrRedirect(this);
		// Created before the null check so that onPause and onResume always have a dialog to use.
		connectionHelper = new WaitDialog2(this, this);
		if (syncService != null){
			// Vista básica y lista
			setContentView(R.layout.activity_menu_navigator);
			findViewById(R.id.baseLayout);
			SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
			statusText = ActionBarHelper.setupTopBar(null, this, getString(R.string.filtroint), menuListener);
			// Nombre y conectividad del hijo
			refreshStatus();
		    listView = (ListView) findViewById(R.id.lista);
		    // Modelo de datos para el adaptador
		    items = new ArrayList<Elementos>();
		    populateMenu();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// Evento onItemClick para cualquier elemento de la lista (se testea con position el elemento seleccionado)
		listView.setOnItemClickListener(null);
		// Ids 0 and 1 are expected to follow the order in populateMenu: configuration first,
		// monitoring second.
		int itemId = (int)parent.getItemIdAtPosition(position);
		switch (itemId){
			case 0:
				// Filtro de internet
				Intent useIntent = new Intent(this, ActivityInternetFilter.class);
				startActivity(useIntent);
				break;
			case 1:
				// Monitorización
				Intent monitorizacionIntent = new Intent(this, MonitorizacionActivityMenu.class);
				startActivity(monitorizacionIntent);
				break;
			default: 
				break;
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// Kept in a separate try block from the dismissal, so a failure here still lets the dialog
		// close.
		try {
			syncService.removeListener(syncListener);
		} catch (Exception e){
		}
		try {
			// Cleared before dismiss so a sync result arriving now cannot show the dialog again.
			resumed = false;
			connectionHelper.dismiss(true);	
		} catch (Exception e){
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			syncService.addListener(syncListener);
			// Asignación del listener a la lista
			listView.setOnItemClickListener(this);
		} catch (Exception e){	
		}
		try {
        	resumed = true;
        	// Ajusta a la barra de opciones
			ActionBarHelper.adjustActionBar(this);
        	// Si no está conectado, se muestra el indicativo.
			if (!NetworkMonitor.isNetworkConnected(this)){
				connectionHelper.show();
			}
		} catch (Exception e){
			
		}
	} 
	/**
	 * Poblar menú
	 */
	public void populateMenu() {
		// Cleared first so that repeated calls do not duplicate the entries.
		items.clear();
		// Cargamos la lista
		items.add(new Elementos(getString(R.string.configuracion),R.drawable.ic_build_black_24dp,2));
		items.add(new Elementos(getString(R.string.monitorizacion),R.drawable.ic_search_black_24dp,2));
		// Vamos a utilizar el adaptador. 
		adapter = new ElementosAdapter(this, items);
		listView.setOnItemClickListener(this);
		// Se asigna el adaptador a la lista.
	    listView.setAdapter(adapter);	
	}
}
