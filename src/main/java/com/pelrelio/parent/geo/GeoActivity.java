package com.pelrelio.parent.geo;

import android.Manifest;
import android.location.Location;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.views.CircleTouchView;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Map screen that lists the selected phone's stored locations in the drawer, four per page, with
 * at most one marker placed for the item picked from the current page.
 */
public class GeoActivity extends AppCompatActivity implements SyncListener, NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, OnBackPressedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, AdapterView.OnItemClickListener {
    GoogleMap map = null;
    GoogleApiClient apiClient;
    Marker currentMarker;
    SupportMapFragment mapFragment;
    LocationRequest locationRequest;
    private ListView listView;
    private ImageButton destinationButton;
    private TextView radioText;
    private TextView infoText;
    private ImageButton drawStateButton;
    private ImageButton redrawButton;
    private ImageButton saveButton;
    private ArrayList<GeoItem> allItems = new ArrayList<GeoItem>();
    private ArrayList<GeoItem> pageItems = new ArrayList<GeoItem>();
    private WaitDialog sessionHelper = null;
    private LatLng selectedLatLng = null;
    private int pageCount = 0;
    private int currentPage = 0;
    private ChatSyncManager syncManager = null;
    private WaitDialog2 connectionHelper = null;
    private boolean resumed = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean reloadOnPost = true;
    private TextView pageCounter;
    private boolean firstMove = true;
    private CircleTouchView circleView;
    private GeoItemAdapter adapter;
    private TextView toolbarHandle;
    StatusListener syncListener = new StatusListener() {

        @Override
        public void onResult(boolean result) {
            try {
                // Only reacts while resumed. onPause clears the flag, so a result arriving in the
                // background does not show a dialog. A false result shows connectionHelper, and a
                // true one dismisses it.
                if (connectionHelper != null && resumed) {
                    if (!result)
                        connectionHelper.show();
                    else
                        connectionHelper.dismiss(true);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onFailure() {
            try {
                // Polling is restarted before the task is removed, and both happen only when a
                // sync manager exists.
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
                updateTitle();
                // Passes false here, while the initial request in onCreate passes true.
                LocationSync.requestSync(GeoActivity.this, PhoneList.SELECTED, false, GeoActivity.this);
            } catch (Exception ex) {
            }
        }
    };
    private MenuItem trackingItem;
    ActionBarHelper.ActionBarListener toolbarListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(GeoActivity.this, 64, R.array.help_geo, new TouchHintLayout.OverlayListener() {
                });
            } catch (Exception ex) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog dialog = new DeviceSelectDialog(GeoActivity.this, ParentList.ROL_CHANGE_GEO);
                if (dialog.hasMultipleDevices())
                    dialog.show();
            } catch (Exception ex) {
            }
        }
    };

    private LoadItemsTask loadTask = null;
    /**
     * Runs on the main looper through the handler. If a task already exists, it only raises that
     * task's reload flag instead of executing a second AsyncTask.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadTask == null) {
                    loadTask = new LoadItemsTask();
                    loadTask.execute();
                } else
                    loadTask.requestReload();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Request code 99 must match the case in onRequestPermissionsResult. When a rationale should
     * be shown, the request waits until OK is pressed in the dialog.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Permission Needed");
                builder.setMessage("This app needs the Location permission, please accept to use location functionality");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(GeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        }
    }

    private void showPage(int pageNum, boolean first) {
        try {
            boolean addMarker = false;

            // A pageCount of 0 (no items) still shows page 0, labelled "1/1".
            if (pageCount == 0)
                pageNum = 0;
            else if (pageNum >= pageCount)
                pageNum = pageCount - 1;

            pageItems.clear();
            if (pageNum >= 0 && pageNum < pageCount || pageCount == 0) {
                if (pageCount == 0)
                    pageCounter.setText("1/1");
                else
                    pageCounter.setText(String.format("%d/%d", pageNum + 1, pageCount));
                // Each page holds up to four items
                int startItem = pageNum * 4;
                int endItem = startItem + 4;
                int index = startItem;
                while (index < endItem && index < allItems.size()) {
                    pageItems.add(allItems.get(index++));
                }
            }

            // Moving forward marks the first item of the page, and moving back marks the last one.
            GeoItem itemToMark = null;
            if (pageItems.size() > 0)
                itemToMark = first ? pageItems.get(0) : pageItems.get(pageItems.size() - 1);
            currentPage = pageNum;
            updateNavButtons();

            if (itemToMark == null) {
                if (currentMarker != null) {
                    currentMarker.remove();
                    currentMarker = null;
                }
                addMarker = false;
            } else {
                if (currentMarker != null) {
                    addMarker = itemToMark.compareTo((GeoItem) currentMarker.getTag()) != 0;
                    if (addMarker) {
                        currentMarker.remove();
                        currentMarker = null;
                    }
                } else
                    addMarker = true;
            }

            updateSelection(itemToMark != null ? itemToMark.getName() : "");

            if (addMarker) {
                if (map != null) {
                    double lat = itemToMark.getLatitude();
                    double lng = itemToMark.getLongitude();

                    selectedLatLng = new LatLng(lat, lng);

                    MarkerOptions options = new MarkerOptions();
                    options.position(selectedLatLng);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
                    currentMarker = map.addMarker(options);

                    // The GeoItem is stored on the marker so later calls can compare the marked
                    // item with compareTo.
                    currentMarker.setTag(itemToMark);
                    moveCameraToSelected(true);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(String.format("Lat: %f\nLong: %f", lat, lng));
                }
            }
            destinationButton.setVisibility(View.VISIBLE);
            // pageItems is the same list the adapter was built on, so invalidating here redraws
            // the cleared and refilled page.
            adapter.notifyDataSetInvalidated();
        } catch (Exception ex) {
        }
    }

    private void updateTitle() {
        try {
            SettingsStore store = SettingsStore.getInstance(this);
            String name = store.getChildName(PhoneList.SELECTED);
            boolean isOnline = store.isConnected(PhoneList.SELECTED);

            ActionBarHelper.setStatusText(this, toolbarHandle, name, isOnline);

            String selectedPhone = PhoneList.SELECTED;
        } catch (Exception ex) {
        }
    }

    private void updateNavButtons() {
        try {
            boolean atStart = false;
            ImageButton firstButton = (ImageButton) findViewById(R.id.first);
            ImageButton backButton = (ImageButton) findViewById(R.id.back);
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            ImageButton lastButton = (ImageButton) findViewById(R.id.last);

            // With 0 or 1 pages, all four buttons are disabled. Otherwise, first/back depend on
            // being at page 0 and next/last on being at the final page.
            if (pageCount != 0 && pageCount != 1) {
                boolean atEnd = currentPage == pageCount - 1;
                atStart = currentPage == 0;

                if (atStart) {
                    firstButton.setImageResource(R.drawable.ic_first_disabled);
                    // The tag is kept equal to the drawable that is actually shown.
                    firstButton.setTag(R.id.help_show_item, R.drawable.ic_first_disabled);
                    firstButton.setEnabled(false);
                    backButton.setImageResource(R.drawable.ic_back_disabled);
                    backButton.setTag(R.id.help_show_item, R.drawable.ic_back_disabled);
                    backButton.setEnabled(false);
                } else {
                    firstButton.setImageResource(R.drawable.ic_first);
                    firstButton.setTag(R.id.help_show_item, R.drawable.ic_first);
                    firstButton.setEnabled(true);
                    backButton.setImageResource(R.drawable.ic_back);
                    backButton.setTag(R.id.help_show_item, R.drawable.ic_back);
                    backButton.setEnabled(true);
                }

                if (atEnd) {
                    lastButton.setImageResource(R.drawable.ic_last_disabled);
                    lastButton.setTag(R.id.help_show_item, R.drawable.ic_last_disabled);
                    lastButton.setEnabled(false);
                    nextButton.setImageResource(R.drawable.ic_next_disabled);
                    nextButton.setTag(R.id.help_show_item, R.drawable.ic_next_disabled);
                    nextButton.setEnabled(false);
                } else {
                    lastButton.setImageResource(R.drawable.ic_last);
                    lastButton.setTag(R.id.help_show_item, R.drawable.ic_last);
                    lastButton.setEnabled(true);
                    nextButton.setImageResource(R.drawable.ic_next);
                    nextButton.setTag(R.id.help_show_item, R.drawable.ic_next);
                    nextButton.setEnabled(true);
                }

            } else {
                firstButton.setImageResource(R.drawable.ic_first_disabled);
                firstButton.setTag(R.id.help_show_item, R.drawable.ic_first_disabled);
                firstButton.setEnabled(false);
                backButton.setImageResource(R.drawable.ic_back_disabled);
                backButton.setTag(R.id.help_show_item, R.drawable.ic_back_disabled);
                backButton.setEnabled(false);
                nextButton.setImageResource(R.drawable.ic_next_disabled);
                nextButton.setTag(R.id.help_show_item, R.drawable.ic_next_disabled);
                nextButton.setEnabled(false);
                lastButton.setImageResource(R.drawable.ic_last_disabled);
                lastButton.setTag(R.id.help_show_item, R.drawable.ic_last_disabled);
                lastButton.setEnabled(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.map = googleMap;

            // Below API 23, location permission is granted at install time, so setup runs without
            // a runtime check. Otherwise setup is deferred until the permission is held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (apiClient == null)
                    setupLocationClient();

                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setRotateGesturesEnabled(true);
                map.getUiSettings().setScrollGesturesEnabled(true);
                map.getUiSettings().setTiltGesturesEnabled(true);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.getUiSettings().setAllGesturesEnabled(true);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    if (apiClient == null)
                        setupLocationClient();

                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.getUiSettings().setMapToolbarEnabled(true);
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setZoomControlsEnabled(true);
                    map.getUiSettings().setRotateGesturesEnabled(true);
                    map.getUiSettings().setScrollGesturesEnabled(true);
                    map.getUiSettings().setTiltGesturesEnabled(true);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                    map.getUiSettings().setAllGesturesEnabled(true);
                }
            }
        } catch (Exception ex) {
            // Clearing the field makes every map-dependent method skip its work after a failed
            // setup.
            map = null;
        }
    }

    protected synchronized void setupLocationClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }

    public void setMapType(int mapStyle) {
        try {
            if (map != null) {
                // Style 1 is the normal map and style 3 the hybrid one. Any other value returns
                // without re-running onMapReady.
                switch (mapStyle) {
                    case 1:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 3:
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    default:
                        return;
                }

                // Re-runs the same setup as the ready callback; the location client is built only once.
                onMapReady(map);
            }
        } catch (Exception ex) {
        }
    }

    public MenuItem getTrackingItem() {
        return trackingItem;
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void setTrackingItem(MenuItem item) {
        trackingItem = item;
    }

    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    public void updateSelection(String itemName) {
        try {
            for (GeoItem item : pageItems) {
                // "1" marks the item whose name matches and "0" marks every other item on the
                // page.
                item.setDescription(item.getName().equals(itemName) ? "1" : "0");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    public void moveCameraToSelected(boolean isFromList) {
        try {
            if (selectedLatLng != null && map != null) {
                // The fixed values 19 (from the list) and 7 (otherwise) are used only on the first
                // move or while map.getCameraPosition().zoom is 0. After that, the current map.getCameraPosition().zoom value is passed
                // so repeated selections keep it.
                if (map.getCameraPosition().zoom == 0 || firstMove) {
                    if (isFromList)
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 19));
                    else
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 7));

                    firstMove = false;
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, map.getCameraPosition().zoom));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncStarted() {
        try {
            sessionHelper.show();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            sessionHelper.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncFinished() {
        try {
            sessionHelper.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDataChanged() {
        try {
            // Removing pending runs first collapses a burst of refresh calls into one pending
            // reload. It runs immediately when reloadOnPost is true, and 5000 ms later otherwise.
            handler.removeCallbacks(reloadRunnable);

            if (reloadOnPost)
                handler.post(reloadRunnable);
            else
                handler.postDelayed(reloadRunnable, 5000);
        } catch (Exception ex) {
        }

        try {
            sessionHelper.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void irAtras(View view) {
        try {
            // Moving back marks the last item of the previous page.
            if (currentPage > 0)
                showPage(currentPage - 1, false);
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }

    }

    public void irPrimera(View view) {
        try {
            // first is false, so page 0 is shown with its last item marked.
            showPage(0, false);
            updateNavButtons();
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    public void irSiguiente(View view) {
        try {
            // Moving forward marks the first item of the next page, and nothing happens on the
            // last page.
            if (currentPage < pageCount - 1)
                showPage(currentPage + 1, true);
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }

    }

    public void irUltima(View view) {
        try {
            // With pageCount 0 this passes -1, which showPage turns into page 0.
            showPage(pageCount - 1, true);

        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        getTrackingItem().isEnabled();
        finish();
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every drawer item only closes the drawer.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this returns null, no content view is set and every view field stays null.
        // connectionHelper is built before the check so onPause and onResume can still use it.
        syncManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this,this);
        if (syncManager != null) {
            // The listener is removed in onDestroy so sync results stop reaching a destroyed
            // activity.
            syncManager.addListener(syncListener);
            setContentView(R.layout.activity_geo);

            sessionHelper = new WaitDialog(this,this);

            try {
                Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbarHandle = ActionBarHelper.setupTopBar(mToolbar, this, getString(R.string.geoschool), toolbarListener);
                updateTitle();
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            String selectedPhone = PhoneList.SELECTED;
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            listView = (ListView) findViewById(R.id.listaMaps);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            View headerView = navigationView.inflateHeaderView(R.layout.nav_header_geo);
            pageCounter = (TextView) headerView.findViewById(R.id.numPaginas);
            listView.setOnItemClickListener(this);

            destinationButton = (ImageButton) findViewById(R.id.btnDestino);
            destinationButton.setVisibility(View.INVISIBLE);
            circleView = (CircleTouchView) findViewById(R.id.circle_drawer_view);
            circleView.setVisibility(View.GONE);

            drawStateButton = (ImageButton) findViewById(R.id.btn_draw_State);
            redrawButton = (ImageButton) findViewById(R.id.btnRedibujar);
            saveButton = (ImageButton) findViewById(R.id.btnGuardar);
            radioText = (TextView) findViewById(R.id.btnRadio);
            infoText = (TextView) findViewById(R.id.btnInfo);
            infoText.setVisibility(View.INVISIBLE);
            radioText.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            redrawButton.setVisibility(View.INVISIBLE);
            drawStateButton.setVisibility(View.INVISIBLE);
            new GeoItemStore(this, PhoneList.SELECTED, true);
            try {
                SyncUtils.runIfConnected(GeoActivity.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // The wait dialog opened here is released by onSyncCancelled,
                        // onSyncFinished or onDataChanged.
                        sessionHelper.show();
                        LocationSync.requestSync(GeoActivity.this, PhoneList.SELECTED, true, GeoActivity.this);
                    }
                });
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            // The adapter holds pageItems itself, so showPage must mutate that list rather than
            // replace it.
            adapter = new GeoItemAdapter(getApplicationContext(), pageItems);
            listView.setAdapter(adapter);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geoschool, menu);
        setTrackingItem(menu.findItem(R.id.mnuRastreo));
        MenuItem menuActivar = menu.findItem(R.id.mnuActivar);
        menuActivar.setVisible(false);
        MenuItem mnuRastreo = menu.findItem(R.id.mnuRastreo);
        mnuRastreo.setVisible(false);
        MenuItem mnuCargar = menu.findItem(R.id.mnuCargar);
        mnuCargar.setVisible(false);
        ActionBarHelper.adjustActionBar(GeoActivity.this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Each call depends on the one before it not throwing, because all three share one
            // catch.
            sessionHelper.release(true);
            LocationSync.cancelSync(this);
            syncManager.removeListener(syncListener);
        } catch (Exception ex) {

        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (map != null) {
                // position indexes pageItems because the adapter shows that list, not allItems.
                GeoItem itemToMark = pageItems.get(position);
                GeoItem currentItem = currentMarker != null ? (GeoItem) currentMarker.getTag() : null;
                // Clicking the item already under the marker keeps that marker and skips the
                // camera move and text update.
                if (currentItem != null && itemToMark.compareTo(currentItem) != 0) {
                    currentMarker.remove();
                    currentMarker = null;
                }

                if (currentMarker == null) {
                    double lat = itemToMark.getLatitude();
                    double lng = itemToMark.getLongitude();

                    selectedLatLng = new LatLng(lat, lng);

                    MarkerOptions options = new MarkerOptions();
                    options.position(selectedLatLng);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
                    currentMarker = map.addMarker(options);

                    currentMarker.setTag(itemToMark);
                    // Passes false, so a first move from a click uses 7, unlike showPage, which
                    // passes true.
                    moveCameraToSelected(false);
                    destinationButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(String.format("Lat: %f\nLong: %f", lat, lng));

                    updateSelection(itemToMark.getName());
                }
                adapter.notifyDataSetChanged();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                }
            }
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mnuCargar) {
            // Nothing to do for this item
        } else if (itemId == R.id.mnuMapa) {
            // The checked state records that style 3 is active. Each tap toggles between styles 1
            // and 3 and swaps the icon.
            if (item.isChecked()) {
                setMapType(1);
                item.setIcon(R.drawable.ic_satellite_black_24dp);
                item.setChecked(false);

            } else {
                setMapType(3);
                item.setIcon(R.drawable.ic_map_black_24dp);
                item.setChecked(true);
            }
        } else if (itemId == R.id.mnuMenu) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (apiClient != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } catch (Exception ex) {
        }
        try {
            // Cleared before dismissing so that later sync results do not reopen the dialog while
            // paused.
            resumed = false;
            connectionHelper.dismiss(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantresults) {
        switch (requestcode) {
            case 99:
                try {
                    if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Builds the location client only if onMapReady did not already build one, so
                            // two clients are never made from this path.
                            if (apiClient == null)
                                setupLocationClient();
                            if (map != null) {
                                map.setMyLocationEnabled(true);
                                map.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        }
                    } else {
                        Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;

            ActionBarHelper.adjustActionBar(GeoActivity.this);

            // Shown on every resume while offline, and dismissed again by a true sync result.
            if (!NetworkMonitor.isNetworkConnected(this))
                connectionHelper.show();
        } catch (Exception ex) {
        }
    }


    public void verDestino(View view) {
        moveCameraToSelected(false);
    }

    /**
     * Loads the stored items off the main thread, sorts them with CityDescendingComparator and
     * hands them to the UI only when they differ from allItems.
     */
    private class LoadItemsTask extends AsyncTask<Void, Integer, ArrayList<GeoItem>> {
        private boolean reloadPending = true;

        // Returns null when the loaded items match the ones already shown
        @Override
        protected ArrayList<GeoItem> doInBackground(Void... voids) {
            ArrayList<GeoItem> items = new ArrayList<GeoItem>();

            boolean addItems = true;
            try {
                GeoItemStore store = new GeoItemStore(GeoActivity.this, PhoneList.SELECTED, true);
                ArrayList<GeoItem> storeItems = store.getItems();

                // The flag is cleared only after the store has been read, so a reload request
                // takes effect only if it arrives during the copy loop below.
                reloadPending = false;
                // A reload request that arrives while the items are still being copied empties the
                // partial list and starts the copy over from a freshly built store. This way one
                // running task absorbs repeated refreshes instead of a second task being started.
                for (int i = 0; i < storeItems.size(); ++i) {
                    // Start over with fresh data when a reload was requested meanwhile
                    if (reloadPending) {
                        reloadPending = false;
                        i = 0;
                        store = new GeoItemStore(GeoActivity.this, PhoneList.SELECTED, true);
                        storeItems = store.getItems();
                        items.clear();
                    }

                    GeoItem item = storeItems.get(i);

                    item.setDescription("0");
                    items.add(item);
                }
                Collections.sort(items, new GeoItem.CityDescendingComparator());
            } catch (Exception ex) {
            }

            // If the new list has the same length and every entry passes isSameAs against the
            // shown one, null is returned and onPostExecute leaves the page, marker and selection
            // untouched. If the store throws, the items copied so far are still compared here.
            if (allItems.size() == items.size()) {
                addItems = false;
                for (int i = 0; i < allItems.size(); ++i) {
                    if (!allItems.get(i).isSameAs(items.get(i))) {
                        addItems = true;
                        break;
                    }
                }
            }

            // Cleared before returning so that the next reloadRunnable run starts a new task
            // instead of only setting the flag on this one.
            loadTask = null;
            return addItems ? items : null;
        }

        @Override
        protected void onPostExecute(ArrayList<GeoItem> items) {
            if (items != null) {
                try {
                    allItems = items;
                    // Four items per page, rounded up. For example, 7 or 8 items give a pageCount
                    // of 2, and no items give 0.
                    pageCount = (allItems.size() + 3) / 4;
                    // Redraws the page index that was showing before, so a reload keeps the user
                    // on the same page. showPage clamps it when the count changed.
                    showPage(currentPage, true);
                } catch (Exception ex) {
                }
            }
        }

        public void requestReload() {
            reloadPending = true;
        }
    }
}
