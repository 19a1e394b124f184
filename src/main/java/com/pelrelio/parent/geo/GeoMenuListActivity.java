/*
 * Shows the geolocation menu for the selected child device and opens the screen each row stands
 * for. onCreate gets the shared ChatSyncManager, and the layout, status text and list are set up
 * only when it exists. loadItems adds the zone and compass rows only when SettingsStore reports
 * them for PhoneList.SELECTED. syncListener shows a waiting dialog while the connection is down,
 * but only between onResume and onPause, as tracked by active. It closes the task when syncing
 * fails.
 */
package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;

import java.util.ArrayList;

public class GeoMenuListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnBackPressedListener {
    private ArrayList<Elementos> items;
    private ListView listView;
    private GeoMenuAdapter adapter;
    private TextView statusText;
    private ChatSyncManager syncManager = null;
    private WaitDialog2 connectionHelper = null;
    /**
     * True only between onResume and onPause; while it is false, syncListener ignores connection
     * changes, so its dialog does not appear over a paused screen.
     */
    private boolean active = false;

    /**
     * Receives connection results from syncManager; each callback swallows its own exceptions.
     */
    StatusListener syncListener = new StatusListener() {
        @Override
        public void onResult(boolean connected) {
            try {
                if (connectionHelper != null && active) {
                    if (!connected)
                        connectionHelper.show();
                    else
                        connectionHelper.dismiss(true);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure() {
            // On a sync failure, polling is restarted and the whole task is closed, not just this
            // activity.
            try {
                if (syncManager != null) {
                    syncManager.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCancelled() {
            try {
                refreshStatus();
            } catch (Exception e) {
            }
        }
    };

    /**
     * A tap on the title shows the geo help overlay. A tap on info opens a device picker only when
     * DeviceSelectDialog reports more than one device.
     */
    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(GeoMenuListActivity.this,
                        64, R.array.help_menugeo, new TouchHintLayout.OverlayListener() {
                        });
            } catch (Exception ex) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog deviceDialog = new DeviceSelectDialog(GeoMenuListActivity.this, ParentList.ROL_CHANGE_GEO);
                if (deviceDialog.hasMultipleDevices())
                    deviceDialog.show();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Shows the selected child's name and connection state in the top bar; runs in onCreate and
     * when syncing is cancelled.
     */
    private void refreshStatus() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String childName = settings.getChildName(PhoneList.SELECTED);
            boolean status = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, statusText, childName, status);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onWaitDialogBackPressed() {
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, whether from back, up or onWaitDialogBackPressed, uses the slide-out animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
  public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null manager means no layout, listener or list is set up; onResume then meets a null
        // listView, which its try block absorbs.
        syncManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        if (syncManager != null) {
            syncManager.addListener(syncListener);
            setContentView(R.layout.activity_geo_family);
            try {
                statusText = ActionBarHelper.setupTopBar(null, this, getString(R.string.geoschool), helpListener);
                refreshStatus();
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            listView = findViewById(R.id.lista);
            items = new ArrayList<>();
            loadItems();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item id is used as an index into items, so GeoMenuAdapter must report ids
        // equal to list positions. The row's own id, 0 to 3, then picks the screen, so rows keep
        // their meaning when optional ones are missing. Example: with no zone row, the compass row
        // sits at position 2 but has id 3 and opens BrujulaActivity.
        int selectionRowID = (int) parent.getItemIdAtPosition(position);
        Intent in;
        switch (items.get(selectionRowID).getId()) {
            case 0:
                listView.setOnItemClickListener(this);
                in = new Intent(this, GeoActivity.class);
                startActivity(in);
                break; /** CALL ACTIVITY 1 **/
            case 1:
                listView.setOnItemClickListener(this);
                in = new Intent(this, GeoVigilame.class);
                startActivity(in);
                break; /** CALL ACTIVITY 2 **/
            case 2:
                // The zone flag is read again at click time, so the row does nothing if
                // SettingsStore no longer reports zones for the selected device.
                if (!SettingsStore.getInstance(this).isZsExists(PhoneList.SELECTED)) return;
                listView.setOnItemClickListener(this);
                in = new Intent(this, ZonasSeguras.class);
                startActivity(in);
                break; /** CALL ACTIVITY 3 **/
            case 3:
                if (!SettingsStore.getInstance(this).isCompassExists(PhoneList.SELECTED)) return;
                listView.setOnItemClickListener(this);
                in = new Intent(this, BrujulaActivity.class);
                startActivity(in);
                break; /** CALL ACTIVITY 4 **/
            default:
                Toast.makeText(this, getString(R.string.msgvigilame), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops sync callbacks from reaching this destroyed activity; when
        // syncManager is null, the exception is swallowed.
        try {
            syncManager.removeListener(syncListener);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            active = false;
            connectionHelper.dismiss(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reattaches the adapter each time the screen returns; the try absorbs the null
            // listView left when onCreate skipped setup.
            listView.setAdapter(adapter);
        } catch (Exception ex) {
        }
        try {
            active = true;
            ActionBarHelper.adjustActionBar(this);
            // With no network, the waiting dialog appears at once rather than waiting for a sync
            // callback.
            if (!NetworkMonitor.isNetworkConnected(GeoMenuListActivity.this)) {
                connectionHelper.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The two fixed rows always take ids 0 and 1 and carry thumbnails. Zone and compass rows are
     * added with ids 2 and 3 only when their SettingsStore flags hold. The list is built once from
     * onCreate and is not rebuilt on resume.
     */
    public void loadItems() {
        Elementos e = new Elementos(getString(R.string.geolocalizer), R.drawable.ic_gps_fixed_black_24dp, 0);
        e.thumb = R.drawable.thumb_geolocalization;
        items.add(e);
        e = new Elementos(getString(R.string.sigueme), R.drawable.ic_directions2_walk_black_24dp, 1);
        e.thumb = R.drawable.thumb_watchover;
        items.add(e);
        if (SettingsStore.getInstance(this).isZsExists(PhoneList.SELECTED)) {
            e = new Elementos(getString(R.string.zonasseguras), R.drawable.ic_secure_zones, 2);
            items.add(e);
        }
        if (SettingsStore.getInstance(this).isCompassExists(PhoneList.SELECTED)) {
            e = new Elementos(getString(R.string.brujula), R.drawable.ic_explore2_black_24dp, 3);
            items.add(e);
        }
        adapter = new GeoMenuAdapter(this, items);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }
}
