/*
 * Main menu screen: a grid of MainOption tiles that rebuildOptions fills from the permissions of
 * the selected phone's admin, and clicking a tile starts the activity picked by its optionType.
 * onCreate builds the views, the caches and the sync manager. onResume registers the sync, refresh
 * and chat listeners, rebuilds the grid, restores its scroll state, re-enables clicks and fetches
 * parent data when an admin change is pending. onPause undoes those registrations. The options
 * list is shared with optionAdapter, and back or up must be pressed twice before the screen
 * finishes after a short delay.
 */
package com.pelrelio.parent;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.familychat.service.SimpleCallback;
import com.pelrelio.parent.conf.ConfActivity;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.RemoteSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

public class Main2Activity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, OnBackPressedListener {

    private ListView listView=null;
    private GridView gridView=null;
    private TextView titleText;
    private TextView greetingText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list shared with optionAdapter; rebuildOptions clears and refills it in place, so
     * the adapter always sees the same list object.
     */
    private ArrayList<MainOption> options;
    private MainOptionAdapter optionAdapter;
    /**
     * Zero until the first back or up press; it is never reset here, so once it is 1 every later
     * back or up press exits.
     */
    private int exitPressCount=0;
    /**
     * Created while the activity is built on the main thread, so the runnables posted to it run on
     * the UI thread.
     */
    private Handler handler=new Handler();
    private ChatSyncManager syncManager=null;
    private View rootLayout=null;
    private WaitDialog2 syncHelper=null;
    private WaitDialog waitDialog=null;
    /**
     * True only between onResume and onPause; syncListener checks it so the sync dialog is not
     * shown while the screen is hidden.
     */
    private boolean resumed=false;

    //--- avisos ---
    private MainOption chatOption=null;

    //---------------------------------------------------------------------------
    @Override
    public void onBackPressed(){
        // The first press only shows the "press twice" toast.
        if (exitPressCount ==0) {
            exitPressCount++;
            Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
            // Second press: the base class handles back, then finishWithDelay sets the phone-kid
            // start flag and finishes 100 ms later.
            finishWithDelay();
        }
    }
    //---------------------------------------------------------------------------
    @Override
    public void onWaitDialogBackPressed() {
        // Called through OnBackPressedListener when back is pressed while a wait dialog is up; it
        // closes the activity at once, without the two-press rule.
        finish();
    }
    //---------------------------------------------------------------------------
    @Override
    public boolean onSupportNavigateUp() {
        // Stays false on the first press, so up navigation is reported as not handled; only the
        // second press navigates and finishes.
        boolean result = false;
        if (exitPressCount ==0) {
            exitPressCount++;
            Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
        } else {
            super.onSupportNavigateUp();
            result = true;
            finishWithDelay();
        }
        return result;
    }

    //---------------------------------------------------------------------------
    StatusListener syncListener=new StatusListener() {
        @Override
        public void onResult(boolean success) {
            try {
                // A failed sync shows the sync dialog and a successful one dismisses it; results
                // are ignored while not resumed or when no dialog exists.
                if (syncHelper != null && resumed) {
                    if (!success) {
                        syncHelper.show();
                    } else {
                        syncHelper.dismiss(true);
                    }
                }
            }
            catch (Exception e){

            }
        }
        @Override
        public void onFailure() {
            try {
                if (syncManager!=null) {
                    // Polling is restarted before the task closes; finishAndRemoveTask also
                    // removes the task from the recents list.
                    syncManager.startPolling();
                    // ahora si cerrarme
                    finishAndRemoveTask();

                }
            }
            catch (Exception e){

            }
        }
        @Override
        public void onCancelled() {
            try {
                // onResume calls this directly, so every resume also refreshes the greeting, shows
                // the next stored notification and rebuilds the grid.
                showGreeting();

                // esto nos obliga a repintar el menu principal
                ParentNotificationStore store=new ParentNotificationStore(Main2Activity.this, PhoneList.SELECTED);
                store.showNext(Main2Activity.this);
                rebuildOptions();
            }
            catch (Exception e){

            }
        }
    };

    //------ boton de ayuda --------------------------------------------------------------------
    ActionBarHelper.ActionBarListener helpListener=new ActionBarHelper.ActionBarListener(){
        @Override
        public void onTitleClick() {
            try {
                // Shows the help overlay built from R.array.help_main; the empty listener reacts
                // to no overlay events.
                ActionBarHelper.showHelp(Main2Activity.this, 64, R.array.help_main, new TouchHintLayout.OverlayListener() {
                });
            } catch (Exception e) {

            }
        }

        @Override
        public void onInfoClick() {
            try {
                // The device dialog opens only when hasMultipleDevices() allows it.
                DeviceSelectDialog deviceDialog = new DeviceSelectDialog(Main2Activity.this, 0);
                if (deviceDialog.hasMultipleDevices()) {
                    deviceDialog.show();
                }
            } catch (Exception e) {

            }
        }
    };

    //----------------------------------------------------------------------------------------------------
    private Runnable killProcessTask=new Runnable(){

        @Override
        public void run(){
            try {
                // Posted instead of run inline, so onResume returns before the process ends.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Exception e){

            }
        }
    };


    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both caches are set up with the application context before any view or list can use
        // them.
        IconCache.init(getApplicationContext());
        ImageCache.initialize(this.getApplicationContext());

        // Later uses of syncManager are null-checked or sit inside try blocks, so a null result
        // here does not stop the screen from building.
        syncManager=ChatSyncManager.getInstanceOrRedirect(Main2Activity.this);
        syncHelper=new WaitDialog2(this, this);
        waitDialog=new WaitDialog(this, this);

        // Any exception in this block is only logged, which can leave gridView, options or
        // optionAdapter unset; later methods wrap their use of them in try blocks.
        try {
            ChatSyncManager.setKeepAlive(true);

            setContentView(R.layout.activity_main2);

            rootLayout=findViewById(R.id.baseLayout);


            //----- poner el nombre del usuario ------------------------------------------------
            SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
            //--- fondo opcional en modo demo -----
            try {
                if (settings.isDemo()) {
                    rootLayout.setBackground(getDrawable(R.drawable.backdemo));
                }
            } catch (Exception ex) {

            }
            String parentName = settings.getParentName();
            String message = String.format("%s, %s", getString(R.string.hola), parentName);
            // The returned view is the status text that showGreeting later fills with the phone
            // name and connection state.
            greetingText = ActionBarHelper.setupTopBarWithInfo(null, this, message, helpListener);
            ActionBarHelper.setActionBarElevationDp(this, 0.0F);
            showGreeting();
            titleText = (TextView) findViewById(R.id.bar_top_title);

            // Only the grid's refresh layout is used; the list-style layout is hidden.
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutGrid);
            refreshLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.swipeRefreshLayout).setVisibility(View.GONE);


            gridView = (GridView) findViewById(R.id.listGrid);
            options = new ArrayList<MainOption>();


            // The adapter reads the same options list that rebuildOptions refills.
            optionAdapter = new MainOptionAdapter(this, 1, options);
            gridView.setAdapter(optionAdapter);
            gridView.setOnItemClickListener(this);

            //--- importante para el resize ---------------------------
            applyColumnCount(getResources().getConfiguration().orientation);

            // Must run after options and optionAdapter exist, since rebuildOptions clears the list
            // and notifies the adapter.
            rebuildOptions();

            // si el usuario no ha visto este menu mostrar ayuda especial
            if (settings.isShowHelp(0)) {
                // mostrar hint explicando como usar el menu
                ActionBarHelper.showHelp(Main2Activity.this, 64, R.array.help_start, new TouchHintLayout.OverlayListener() {
                });

            }
        }
        catch (Exception ex){
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    /**
     * Scroll state saved when a tile is clicked and restored in onResume, so the grid reopens
     * where the user left it.
     */
    Parcelable listState=null;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //---- guardar la posicion de la lista -----
        try {
            if (listView!=null) {
                listState = listView.onSaveInstanceState();
            }
            if (gridView!=null) {
                // Saved after the list, so the grid's state wins when both views exist.
                listState = gridView.onSaveInstanceState();
            }
        }
        catch (Exception ex){

        }

        //--- salimos, desactivar temporalmente los clics ==
        if (listView!=null) {
            // Clicks are detached so a second tap cannot start another activity during the
            // transition; onResume attaches them again.
            listView.setOnItemClickListener(null);
        }
        if (gridView!=null) {
            gridView.setOnItemClickListener(null);
        }

        //--- preguntar por donde vamos -------------
        Intent subactivity=null;
        // Precondition: the id the adapter reports for a position must be that option's index in
        // options, or the wrong tile is launched.
        int id2 = (int)parent.getItemIdAtPosition(position);

        MainOption option=options.get(id2);
        // The cases match the types rebuildOptions assigns: 0 listen, 1 mode of use, 2 apps, 3
        // planner, 4 settings, 5 chat, 6 geolocation, 7 calls, 9 advanced, 10 internet filter; any
        // other type starts nothing and leaves clicks off until the next resume.
        switch(option.optionType){
            case 0:
                subactivity=new Intent(this, com.pelrelio.parent.listentome.ListentomeActivity.class);
                startActivity(subactivity);
                break;

            case 1:
                subactivity=new Intent(this, com.pelrelio.parent.modeofuse.ModeOfUseActivity.class);
                startActivity(subactivity);
                break;

            case 9:
                subactivity=new Intent(this, com.pelrelio.parent.advanced.MenuAdvancedActivity.class);
                startActivity(subactivity);
                break;

            case 2:
                subactivity=new Intent(this, com.pelrelio.parent.apps.ActivityApps.class);
                // The slide transition set after the switch follows this call and applies to this
                // case as well.
                overridePendingTransition(0, 0);
                startActivity(subactivity);
                break;

            case 10:
                subactivity=new Intent(this, com.pelrelio.parent.navigator.MenuNavigatorActivity.class);
                startActivity(subactivity);
                break;

            case 7:
                subactivity=new Intent(this, com.pelrelio.parent.calls.MenuCallActivity.class);
                startActivity(subactivity);
                break;

            case 5:
                subactivity=new Intent(this, MainChatActivity.class);
                startActivity(subactivity);
                break;

            case 6:
                subactivity=new Intent(this, com.pelrelio.parent.geo.GeoMenuListActivity.class);
                startActivity(subactivity);
                break;

            case 3:
                subactivity=new Intent(this, com.pelrelio.parent.planner.PlannerActivity.class);
                startActivity(subactivity);
                break;

            case 4:
                subactivity=new Intent(this, ConfActivity.class);
                startActivity(subactivity);
                break;
        }

        // Applies to every case, including a type that started no activity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        menu.findItem(R.id.mnuSnumber);
        // The exit item is hidden, so leaving the screen goes through the two-press back or up
        // path.
        menu.findItem(R.id.mnuSalir).setVisible(false);
        return true;
    }

    //----------------------------------------------------------------------------------------------------
    // 4 columnas en horizontal, 2 en vertical; otras orientaciones no cambian nada
    private void applyColumnCount(int orientation){
        // Example: landscape gives 4 columns and portrait gives 2, while any other orientation
        // returns early and keeps the current count.
        int columns = 2;
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
            columns=4;
        }
        else if(orientation!=Configuration.ORIENTATION_PORTRAIT){
            return;
        }
        gridView.setNumColumns(columns);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // gridView can be null if onCreate failed, and then nothing is resized.
            if (gridView != null) {
                applyColumnCount(newConfig.orientation);
            }
        }
        catch (Exception e){

        }

    }

    //----------------------------------------------------------------------------------------------------
    private void loadParentData(final String parentKey) {
        // un padre ha hecho cambios, los vamos a recargar
        SyncUtils.runIfConnected(this, new SyncCallback() {
            @Override
            public boolean onFailure() {
                // avisarme si volvemos a estar online
                return false;
            }

            @Override
            public void onSuccess() {
                // pedir los datos del telefono
                waitDialog.show();
                // The wait dialog shown above is released on both failure and success, so it never
                // stays on screen after the call ends.
                CloudCalls.listParents(Main2Activity.this, parentKey, new CloudCalls.ListCallback() {
                    @Override
                    public void onFailure() {
                        try {
                            waitDialog.release(true);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onLoaded(ArrayList<ParentData> list) {
                        // archivar que se los hemos actualizado
                        try {
                            waitDialog.release(true);
                            // Permissions may have changed, so the tiles are rebuilt before the
                            // pending marker for this phone is cleared.
                            rebuildOptions();
                            SettingsStore.getInstance(Main2Activity.this).setChangeAdminPending(parentKey, "");

                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
    }


    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // si corresponde, cerrar el proceso
            if (SettingsStore.getInstance(this).isPhoneKid()) {
                handler.post(killProcessTask);
            }

            //--- conectar el refresco de la pantalla ---
            refreshLayout.setOnRefreshListener(this);

            if (syncManager!=null) {
                syncManager.addListener(syncListener);
                syncListener.onCancelled();
            }

            // This sits last in the block, so if the service lookup fails, the catch skips only
            // the chat listener.
            FriendChatService chatService = FriendChatService.getServiceIfRunning(this);
            chatService.addContactListener(chatListener);

        }
        catch (Exception e){

        }
        // Each following step has its own try, so one failure does not stop the remaining resume
        // work.
        try {
            rebuildOptions();
        }
        catch (Exception e){

        }
        try {
            SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
            String parentName = settings.getParentName();
            String message = String.format("%s, %s", getString(R.string.hola), parentName);
            // Rewrites the title with the same "greeting, name" format used in onCreate, picking
            // up a parent name changed elsewhere.
            titleText.setText(message);
        }
        catch (Exception e){

        }

        // restaurar el estado
        try{
            if(listState!=null) {
                if (listView!=null) {
                    listView.onRestoreInstanceState(listState);
                }
                if (gridView!=null) {
                    // Restored before clicks are attached again below, so the grid is back in
                    // place before it accepts taps.
                    gridView.onRestoreInstanceState(listState);
                }
            }
        }
        catch (Exception ex){

        }

        // conectar otra vez la pantalla
        try {
            if (listView!=null) {
                listView.setOnItemClickListener(this);
            }
            if (gridView!=null) {
                gridView.setOnItemClickListener(this);
            }
            }
        catch (Exception ex){

        }


        try {
            // Set before the network check, so syncListener results that arrive from here on may
            // show the dialog.
            resumed = true;
            ActionBarHelper.adjustActionBar(this);

            // comprobar si hay red
            if (!NetworkMonitor.isNetworkConnected(this)) {
                // Without a network the sync dialog is shown at once, without waiting for a sync
                // result.
                syncHelper.show();
            }
        }
        catch (Exception e){

        }


        // si corresponde cambiarlo
        try{
            SettingsStore settings=SettingsStore.getInstance(this);
            String selected=PhoneList.SELECTED;
            String pendingUser=settings.getChangeAdminPending(selected);

            //--- si no hay nada guardado no gastar datos con el telefono ---
            if (ParentAction.parse(pendingUser)!=null){
                // Contacts the server only when the stored pending value parses as a ParentAction;
                // any other value causes no network traffic.
                loadParentData(selected);
            }
        }
        catch (Exception ex){
        }
    }


    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Detaching and clearing the spinner keeps a pull that started before the pause from
            // showing a stuck indicator.
            refreshLayout.setOnRefreshListener(null);
            refreshLayout.setRefreshing(false);
            syncManager.removeListener(syncListener);
        }
        catch (Exception e){

        }

        // si estabamos refrescando cancelar
        try{
            // Cancels a pull-to-refresh sync still running for this screen.
            RemoteSync.stop(refreshListener);
        }
        catch (Exception e){
        }

        try {
            // Cleared before the dialog is dismissed, so a late sync result cannot show it again.
            resumed=false;
            syncHelper.dismiss(true);
        }
        catch(Exception e){

        }
        try {
            // Releases the wait dialog in case loadParentData's call has not finished.
            waitDialog.release(true);
        }
        catch(Exception e){

        }

        try {
            //-- liberar el chat ----
            FriendChatService chatService = FriendChatService.getServiceIfRunning(this);
            chatService.removeContactListener(chatListener);

        }
        catch (Exception e){

        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //-------------------------------------------------------------------------------------
    @Override
    public void onRefresh() {
        // Starts a remote sync of the selected phone; its callbacks arrive through
        // refreshListener.
        RemoteSync.start(this, PhoneList.SELECTED, true, refreshListener);
    }
    //-----------------------------------------------------------------------------------
    private SyncListener refreshListener=new SyncListener() {
        @Override
        public void onDataChanged() {

            reloadAfterSync();
        }

        @Override
        public void onSyncFinished() {

            reloadAfterSync();
        }

        @Override
        public void onSyncStarted() {
            reloadAfterSync();
        }

        @Override
        public void onSyncCancelled() {
            reloadAfterSync();
        }
    };
    //--------------------------------------------------------------------------------------------
    private void reloadAfterSync(){

        try {
            // Stopped first, so no further callbacks from this sync reach the screen.
            RemoteSync.stop(refreshListener);

            rebuildOptions();

            refreshLayout.setRefreshing(false);

        }
        catch (Exception e){

        }
    }

    //--------------------------------------------------------------------------------------------
    private void showGreeting(){
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            PhoneList phones = new PhoneList(this);
            String pKey = PhoneList.SELECTED;

            // The status text shows the selected phone's child name and whether that phone is
            // connected.
            String phoneName = settings.getChildName(pKey);
            boolean connected = settings.isConnected(pKey);
            ActionBarHelper.setStatusText(this, greetingText, phoneName, connected);
        }
        catch (Exception e){

        }
    }

    //--------------------------------------------------------------------------------------------
    private SimpleCallback chatListener=new SimpleCallback() {
        @Override
        public void onRefresh(){

            try {
                // Rebuilding touches the adapter, so it is posted to the UI thread; runOnUiThread
                // runs it at once when already on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            rebuildOptions();

                        }
                        catch (Exception e){

                        }
                    }
                });
            }
            catch (Exception e){

            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------------
    public void rebuildOptions(){
        // Tiles are added in the order of the checks below, and that order is the grid order.
        options.clear();

        ParentList parents=new ParentList(this, PhoneList.SELECTED);
        ParentData admin=parents.getParent();

        //--- modo escucha ---------------------------------
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_LISTENTOME)){
            String label=getString(R.string.listentome);
            String link="";
            int icon=R.drawable.ic_settings_remote_black_24dp;
            // Arguments are label, subtitle, icon, extra value and option type; 2 is the extra
            // value used when no setting supplies one.
            options.add(new MainOption(label, link, icon, 2, 0));
        }

        //--- modo senderos ---
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_MODEOFUSE)){
            String label=getString(R.string.modesofusetranslated);
            String link="";
            int icon=R.drawable.ic_smartphone_black_24dp;
            SettingsStore settings=SettingsStore.getInstance(this);
            // The extra value for this tile comes from the stored usage-check setting.
            options.add(new MainOption(label, link, icon, settings.getUsageCheck(), 1));
        }

        //--- apps ---
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_APP)){
            String label=getString(R.string.apps);
            String link="";
            int icon=R.drawable.ic_android_black_24dp;
            options.add(new MainOption(label, link, icon, 2, 2));
        }

        //--- horarios ---
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_PLANNER) ||
                ParentList.canAllow(admin.admin, ParentList.ROL_PAUSE_PLANNER)){
            String label=getString(R.string.horario);
            String link="";
            int icon=R.drawable.ic_insert_invitation_black_24dp;
            options.add(new MainOption(label, link, icon, 2, 3));
        }

        //--- configuracion ---
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_PERMISSIONS)) {
            String label = getString(R.string.configuracion);
            String link = "";
            int icon = R.drawable.ic_settings_black_24dp;
            SettingsStore settings=SettingsStore.getInstance(this);
            options.add(new MainOption(label, link, icon, settings.getConfigCheckServer(), 4));
        }

        //--- chat ---
        chatOption=new MainOption(getString(R.string.mensajes), "", R.drawable.ic_chat_black_24dp, 2, 5);
        int pending=FriendChatService.getTotalUnread();
        // The badge is a flag, not a count: 5 unread messages give 1 and none gives 0.
        chatOption.setBadgeCount(pending>0?1:0);
        // The chat tile is added whatever the admin's permissions.
        options.add(chatOption);

        //-- geolocalizacion ---------
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_GEO)) {
            String label = getString(R.string.geoschool);
            String link = "";
            options.add(new MainOption(label, link, R.drawable.ic_explore_black_24dp, 2, 6));
        }

        //--- llamadas ---
        if (ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_CALL)) {
            String label = getString(R.string.llamadas);
            String link = "";
            SettingsStore settings=SettingsStore.getInstance(this);
            options.add(new MainOption(label, link, R.drawable.ic_call_black_24dp, settings.getCallsCheckServer(), 7));
        }


        //--- ajustes avanzados, siempre visible -------
        ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_ADVANCED);
        {
            String label = getString(R.string.ajustesavanzados);
            String link = "";
            SettingsStore settings=SettingsStore.getInstance(this);
            options.add(new MainOption(label, link, R.drawable.ic_build_black_24dp, settings.getSettingsAdvCheck(), 9));
        }

        //--- navegacion ---------------
        if (SettingsStore.getInstance(this).isNavExists(PhoneList.SELECTED) &&
            ParentList.canAllow(admin.admin, ParentList.ROL_CHANGE_INTERNET)) {
                String label = getString(R.string.filtroint);
                String link = "";
                options.add(new MainOption(label, link, R.drawable.ic_security_black_24dp, SettingsStore.getInstance(this).getInternetFilterCheck(), 10));
        }
        // Tells the grid its data changed, so it redraws from the refilled list.
        optionAdapter.notifyDataSetInvalidated();

    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Handled even though onCreateOptionsMenu hides this item.
            case R.id.mnuSalir:
                finishWithDelay();
                return true;
            case R.id.mnuSnumber:
                // Opens the device selection screen with the same slide transition as the tiles.
                Intent intent3 = new Intent(Main2Activity.this, ElegirDispositivo.class);
                startActivity(intent3);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //---------------------------------------------------------------------------

    public void finishWithDelay(){
        try {
            // The phone-kid start flag is stored before the delayed finish.
            SettingsStore.getInstance(this).setPhoneKidStart(true);
            handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
            }, 100);
        }
        catch (Exception e){

        }
    }


}
