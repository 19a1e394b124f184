/*
 * Shows the call settings menu for the selected child device and sends each entry to its settings
 * screen. onCreate gets the sync manager and sets up nothing else when it is null. Otherwise it
 * builds the six menu entries, asks for READ_CONTACTS and then CALL_PHONE, and, once connected,
 * registers syncCallback so that changed synced settings rebuild the menu. While the activity is
 * resumed, syncListener shows the wait dialog when the connection drops and hides it when the
 * connection returns; onPause and onResume detach and reattach that listener and the item click
 * listener. Values returned by the incoming and outgoing call screens are written back through
 * SettingsSync, and the menu is rebuilt when the write succeeds.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.conf.ConfLlamadas;
import com.pelrelio.parent.conf.ConfLlamadasEnt;
import com.pelrelio.parent.conf.ConfLlamadasSal;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

public class MenuCallActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, OnBackPressedListener {
    /**
     * Title view returned by setupTopBar; refreshTitle writes the child's name and connection
     * state into it.
     */
    private TextView titleView;
    private ListView listView;
    private CallListAdapter menuAdapter;
    private ArrayList<Elementos> menuItems;
    /**
     * True between onResume and onPause; syncListener shows or hides the wait dialog only while it
     * is set.
     */
    private boolean resumed = false;
    /**
     * Null when getInstanceOrRedirect returns null. In that case onCreate sets up nothing else,
     * and later uses fail inside their try blocks and are ignored.
     */
    private ChatSyncManager syncManager = null;
    /**
     * Created in onCreate before the sync manager check, so it exists on every path; onPause
     * dismisses it and onResume shows it when there is no network.
     */
    private WaitDialog2 connectionHelper = null;

    StatusListener syncListener = new StatusListener() {
        @Override
        public void onResult(boolean connected) {
            try {
                // Status changes that arrive while the screen is paused are ignored; onResume
                // repeats a network check to catch up.
                if(connectionHelper != null && resumed) {
                    if(!connected) {
                        connectionHelper.show();
                    } else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception e) {}
        }

        @Override
        public void onFailure() {
            // On a sync failure, polling is started on the manager and the activity's whole task
            // is closed.
            try {
                if(syncManager != null) {
                    syncManager.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {}
        }

        @Override
        public void onCancelled() {
            try {
                // After a cancellation, the title is refreshed and the notification store for the
                // selected device shows its next entry. syncCallback is then registered again,
                // here with false where onCreate passes true.
                refreshTitle();
                new ParentNotificationStore(MenuCallActivity.this, PhoneList.SELECTED)
                        .showNext(MenuCallActivity.this);
                SettingsSync.register(MenuCallActivity.this, PhoneList.SELECTED,
                        false, syncCallback);
            } catch (Exception e) {}
        }
    };

    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                // Tapping the title shows the help overlay built from the help_menucall string
                // array; the overlay listener adds no behaviour.
                ActionBarHelper.showHelp(MenuCallActivity.this, 64, R.array.help_menucall,
                        new TouchHintLayout.OverlayListener() {});
            } catch (Exception e) {}
        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog deviceDialog = new DeviceSelectDialog(
                        MenuCallActivity.this, ParentList.ROL_CHANGE_CALL);
                // The device picker opens only when hasMultipleDevices reports true; otherwise the
                // tap does nothing.
                if (deviceDialog.hasMultipleDevices()) {
                    deviceDialog.show();
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Only onDataChanged acts: it rebuilds the menu when synced settings change. It is
     * registered in onCreate and onCancelled and unregistered in onDestroy.
     */
    SyncListener syncCallback = new SyncListener() {
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onSyncCancelled() {
        }

        @Override
        public void onDataChanged() {
            try {
                reloadItems();
            } catch (Exception e) {}
        }
    };

    /**
     * Asks for CALL_PHONE only when it is not yet granted. If the system says a rationale should
     * be shown, an explanation dialog comes first and its OK button makes the request; otherwise
     * the request is made at once. Both paths use permission request code 99, which
     * onRequestPermissionsResult answers.
     */
    private void requestCallPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Calls Permission Needed");
                alertBuilder.setMessage("This app needs the Calls permission, please accept to use calls functionality");
                alertBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ActivityCompat.requestPermissions(MenuCallActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        99);
                            }
                        });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        99);
            }
        }
    }

    /**
     * Same flow for READ_CONTACTS under permission request code 100. It does not clash with
     * activity request code 100 for ConfLlamadasEnt, since permission answers and activity results
     * arrive through different callbacks.
     */
    private void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Read Contacts Permission Needed");
                alertBuilder.setMessage("This app needs the Read Contacts permission, please accept to use read contacts functionality");
                alertBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MenuCallActivity.this,
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        100);
                            }
                        });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        100);
            }
        }
    }

    /**
     * Reads the child name and connection flag for the selected device from SettingsStore; any
     * exception is swallowed and leaves the title as it was.
     */
    private void refreshTitle(){
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String username = settings.getChildName(PhoneList.SELECTED);
            boolean connected = settings.isConnected(PhoneList.SELECTED);

            ActionBarHelper.setStatusText(this, titleView, username, connected);
        } catch (Exception e) {}
    }

    /**
     * Pressing back on the wait dialog closes this screen instead of leaving it behind the dialog.
     */
    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    /**
     * Navigate-up, back and the wait dialog's back all end in finish, so the slide animation is
     * applied in this one place.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request 100 is the incoming call screen, which must return RESULT_OK with a
            // non-negative int extra "value"; the missing-extra default of -1 skips the update.
            // The value is written with setIn only when connected, and the menu is rebuilt once
            // the write succeeds. Every onFailure here returns false.
            if (requestCode == 100 && resultCode == RESULT_OK) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncUtils.runIfConnected(this, new SyncCallback() {
                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            SettingsSync.setIn(PhoneList.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onFailure() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    reloadItems();
                                }
                            }, 6);
                        }
                    });
                }

            }
            // Request 101 is the outgoing call screen, handled the same way but written with
            // setOu.
            if (requestCode == 101 && resultCode == RESULT_OK) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncUtils.runIfConnected(this, new SyncCallback() {
                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            SettingsSync.setOu(PhoneList.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onFailure() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    reloadItems();
                                }
                            }, 6);
                        }
                    });
                }

            }
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        if(syncManager != null) {
            syncManager.addListener(syncListener);

            setContentView(R.layout.activity_llamadas);

            findViewById(R.id.baseLayout);
            SettingsStore.getInstance(getApplicationContext());
            titleView = ActionBarHelper.setupTopBar(null,
                    this, getString(R.string.llamadas), helpListener);
            refreshTitle();
            this.listView = (ListView) findViewById(R.id.lista);
            menuItems = new ArrayList<Elementos>();

            // READ_CONTACTS is asked first. CALL_PHONE is asked here only when contacts access is
            // already granted; otherwise it is asked from the READ_CONTACTS result, so the two
            // system prompts come one after the other.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                    requestContactsPermission();
                }
            }
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        requestCallPermission();
                    }
                }
            }

            // The menu is built before sync registration, so it appears at once even without a
            // connection.
            reloadItems();

            // syncCallback is registered only once connected, while onDestroy unregisters it in
            // any case, inside a try.
            SyncUtils.runIfConnected(this, new SyncCallback() {
                @Override
                public boolean onFailure() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    SettingsSync.register(MenuCallActivity.this, PhoneList.SELECTED,
                            true, syncCallback);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            SettingsSync.unregister(syncCallback);
        } catch (Exception e) {}
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        Intent intent= null;
        // Removing the listener makes further taps do nothing while the chosen screen starts, so
        // one entry cannot open two screens.
        listView.setOnItemClickListener(null);
        // Switches on the adapter's item id, so the cases must match the ids CallListAdapter gives
        // the entries built in reloadItems. An id outside 0 to 5 starts nothing, and the listener
        // stays detached until onResume or reloadItems. Cases 0 and 1 use the request codes 100
        // and 101 that onActivityResult expects.
        switch ((int)av.getItemIdAtPosition(position)) {
            case 0:
                intent= new Intent(this, ConfLlamadasEnt.class);
                startActivityForResult(intent, 100);
                break;
            case 1:
                intent= new Intent(this, ConfLlamadasSal.class);
                startActivityForResult(intent, 101);
                break;
            case 2:
                intent= new Intent(this, ActivityCallHistory.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, ActivityConfCall.class);
                // Entries 3 and 4 open the same screen and are told apart by the "kind" extra, 0
                // or 1.
                intent.putExtra("kind", 0);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(this, ActivityConfCall.class);
                intent.putExtra("kind", 1);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(this, ConfLlamadas.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The two steps sit in separate try blocks, so a failure removing the listener still
            // clears resumed and dismisses the dialog. A late status callback then cannot show the
            // dialog over a paused screen.
            syncManager.removeListener(syncListener);
        } catch (Exception e) {}

        try {
            resumed = false;
            connectionHelper.dismiss(true);
        } catch (Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults){
        switch (requestCode) {
            case 99:
                // A denial, or an empty result array when the request was interrupted, only shows
                // a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Need call phone permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
                // Whatever the answer for READ_CONTACTS, CALL_PHONE is asked next if it is still
                // missing; this finishes the chain that onCreate starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                            requestCallPermission();
                        }
                    }
                } else {
                    Toast.makeText(this, "Need read contacts permission", Toast.LENGTH_SHORT).show();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                            requestCallPermission();
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Re-adds what onPause and onItemClick removed. Without a sync manager the first call
            // throws, so the click listener is not attached either.
            syncManager.addListener(syncListener);
            listView.setOnItemClickListener(this);
        } catch (Exception e) {}

        try {
            resumed = true;
            ActionBarHelper.adjustActionBar(this);
            // resumed is set first, so status callbacks from now on may show or hide the dialog.
            // The network check covers a connection lost while paused, when syncListener was
            // detached.
            if(!NetworkMonitor.isNetworkConnected(this)) {
                connectionHelper.show();
            }
        } catch (Exception e) {}
    }

    /**
     * Clears and refills the six entries in a fixed order, each with type 2, then installs a new
     * adapter instead of notifying the old one. Reattaching the click listener undoes the detach
     * done in onItemClick. Runs from onCreate, from syncCallback.onDataChanged and after a
     * successful setIn or setOu; it needs menuItems and listView, which exist only after onCreate
     * got a sync manager.
     */
    public void reloadItems() {
        menuItems.clear();
        menuItems.add(new Elementos((getString(R.string.permllamadasent)),R.drawable.received_call,2));
        menuItems.add(new Elementos((getString(R.string.permllamadassal)),R.drawable.dialed_call,2));
        menuItems.add(new Elementos((getString(R.string.historiallamad)),R.drawable.calls_history,2));
        menuItems.add(new Elementos(getString(R.string.entrantes2), R.drawable.received_call, 2));
        menuItems.add(new Elementos(getString(R.string.salientes2), R.drawable.dialed_call, 2));
        menuItems.add(new Elementos(getString(R.string.confllamadas), R.drawable.calls_history, 2));
        menuAdapter = new CallListAdapter(this, menuItems);
        listView.setOnItemClickListener(this);
        listView.setAdapter(menuAdapter);
    }
}
