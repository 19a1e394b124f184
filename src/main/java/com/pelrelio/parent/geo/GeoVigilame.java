/*
 * Shows the selected phone's latest stored location and lets the parent toggle follow-me. onCreate
 * starts the async map load and a LocationSync request for the selected phone. showLatest runs
 * both when the map becomes ready and on each onDataChanged, and shows nothing until the map and
 * at least one stored location exist. The toolbar toggle reads the stored geo check, asks
 * LocationSync to flip follow-me and redraws its check and icon. onDestroy cancels the sync
 * request.
 */
package com.pelrelio.parent.geo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SyncListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Follow me: switches the selected phone's follow-me tracking on or off (mnuActivar) and shows its
 * latest reported position on the map.
 */
public class GeoVigilame extends AppCompatActivity implements OnMapReadyCallback, SyncListener {
    private GoogleMap map;
    private Marker marker;
    private TextView infoText;
    private MenuItem activateItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_vigilame);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sigueme);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        infoText = findViewById(R.id.btnInfo);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // Registers this activity for LocationSync callbacks. onDataChanged may arrive before
        // onMapReady, and showLatest handles that by checking map.
        LocationSync.requestSync(this, PhoneList.SELECTED, true, this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showLatest();
    }

    private boolean isFollowing() {
        // Follow-me counts as on only when the stored geo check for the selected phone is exactly
        // 7; any other value reads as off.
        return SettingsStore.getInstance(this).getGeoCheck(PhoneList.SELECTED) == 7;
    }

    /**
     * Marks the newest stored position; the store's items sort newest first by their city key.
     */
    private void showLatest() {
        // A fresh store is read on each call, so the marker follows whatever the last sync saved.
        ArrayList<GeoItem> items = new GeoItemStore(this, PhoneList.SELECTED, true).getItems();
        // Before onMapReady, or with no stored locations, only the info text is hidden; an
        // existing marker stays where it is.
        if (map == null || items.isEmpty()) {
            infoText.setVisibility(View.INVISIBLE);
            return;
        }
        // Sorted so that index 0 is the newest item. Only this freshly loaded list is reordered;
        // nothing is saved.
        Collections.sort(items, new GeoItem.CityDescendingComparator());
        GeoItem latest = items.get(0);
        LatLng position = new LatLng(latest.getLatitude(), latest.getLongitude());
        // Removing the old marker first keeps exactly one marker on the map.
        if (marker != null) marker.remove();
        marker = map.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen)));
        // Centres on the newest position at zoom 16, moving without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        infoText.setVisibility(View.VISIBLE);
        // %f prints six decimals, so a latitude of 40.5 shows as 40.500000. The default locale is
        // used, so the decimal separator may be a comma.
        infoText.setText(String.format("%s\nLat: %f\nLong: %f", latest.getName(), latest.getLatitude(), latest.getLongitude()));
    }

    private void updateActivateItem() {
        // Null until onCreateOptionsMenu has run; calls before that are skipped.
        if (activateItem == null) return;
        activateItem.setChecked(isFollowing());
        activateItem.setIcon(isFollowing() ? R.drawable.activated : R.drawable.desactivated);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geoschool, menu);
        // The menu resource is shared; four items are hidden here so only the activate toggle
        // remains.
        menu.findItem(R.id.mnuRastreo).setVisible(false);
        menu.findItem(R.id.mnuMenu).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuMapa).setVisible(false);
        activateItem = menu.findItem(R.id.mnuActivar);
        updateActivateItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuActivar) {
            // Passes the opposite of the stored state. updateActivateItem then reads the stored
            // value again rather than using the value passed here.
            LocationSync.setFollowMe(PhoneList.SELECTED, !isFollowing());
            updateActivateItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the LocationSync request made in onCreate.
        LocationSync.cancelSync(this);
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onDataChanged() {
        showLatest();
        updateActivateItem();
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onSyncCancelled() {
    }
}
