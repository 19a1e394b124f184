/*
 * Lets the user pick a point on a Google map and name it, then hands the result back to the
 * calling screen. onCreate sets up the toolbar, asks for the map asynchronously and reads an
 * optional PlaceItem from the "dire" extra. onMapReady turns on location features or asks for
 * permission, then either hides the editing controls or puts a marker on the given place. A map
 * tap hides the current marker, drops a new one and opens a naming dialog. OK with an accepted
 * name returns the place through setResult and finish; Cancel puts the earlier marker back.
 */
package com.pelrelio.parent.geo;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.views.CircleTouchView;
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

public class GeoMarcarSitiosActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, LocationListener {
    private TextView radioText;
    private TextView infoText;

    /**
     * Null until onMapReady runs; every method that touches it depends on the async map callback
     * having fired.
     */
    GoogleMap map;
    SupportMapFragment mapFragment;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    /**
     * The marker currently shown on the map, whether it is the loaded place or the latest tap.
     */
    Marker marker;
    /**
     * Holds the marker that a tap hid, so that both dialog buttons can make it visible again.
     */
    Marker savedMarker;
    /**
     * Stays null when the caller passed no "dire" extra, which puts the screen in new-site mode;
     * otherwise the screen edits this existing place.
     */
    private PlaceItem place = null;
    
    private ImageButton redrawButton;
    private ImageButton drawStateButton;
    private ImageButton saveButton;
    /**
     * Set only in onMapReady from the loaded place, and read by verDestino.
     */
    private LatLng position;
    private ImageButton destinoButton;
    private CircleTouchView circleDrawerView;
    /**
     * Does nothing if fine location is already granted. When the system says a rationale is due,
     * the request is sent only from the dialog's OK button. Both paths use request code 99, which
     * onRequestPermissionsResult checks.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Permission Needed");
                builder.setMessage("This app needs the Location permission, please accept to use location functionality");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(GeoMarcarSitiosActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                    }
                });
                builder.create().show();
                // Returning here keeps the permission request from being sent twice, once now and
                // once from the dialog.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Before Android M, permissions are granted at install time, so the runtime check is
        // skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // onMapReady runs again on every map type change, so the client is built only once.
            if (apiClient == null)
                buildGoogleApiClient();
            this.map.setMyLocationEnabled(true);
            this.map.getUiSettings().setMapToolbarEnabled(true);
            this.map.getUiSettings().setCompassEnabled(false);;
            this.map.getUiSettings().setZoomControlsEnabled(true);
            this.map.getUiSettings().setRotateGesturesEnabled(true);
            this.map.getUiSettings().setScrollGesturesEnabled(true);
            this.map.getUiSettings().setTiltGesturesEnabled(true);
            this.map.getUiSettings().setZoomGesturesEnabled(true);
            this.map.getUiSettings().setAllGesturesEnabled(true);
        } else {
            requestLocationPermission();
        }
        // Registered in both branches, so the user can tap a point even if location permission is
        // still pending.
        this.map.setOnMapClickListener(this);
        // Without a place there is nothing to edit or move to, so the edit, save and destination
        // controls are hidden.
        if (place == null) {
            destinoButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            redrawButton.setVisibility(View.INVISIBLE);
            drawStateButton.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
        }else {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(place.getName());
            // Removing the old marker first stops duplicate markers piling up when setMapType runs
            // this method again.
            if (marker != null) {
                marker.remove();
            }
            final double latitud = place.getLatitude();
            final double longitud = place.getLongitude();
            position = new LatLng(latitud, longitud);
            MarkerOptions options = new MarkerOptions();
            options.position(position);
            // Zoom 16 gives a street-level view centred on the stored coordinates.
            options.draggable(true);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
            marker = this.map.addMarker(options);
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f));
        }

    }

    @Override
    public void onMapClick(final LatLng latLng) {
        if (marker != null) {
            // savedMarker changes only when a marker exists, so after the first tap it keeps
            // pointing at the last hidden marker.
            savedMarker = marker;
            marker.setVisible(false);
        }
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
        marker = this.map.addMarker(markerOptions);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
        // Further taps are switched off while the dialog is open, so only one point waits for a
        // name; both buttons turn them back on.
        this.map.setOnMapClickListener(null);
        infoText.setVisibility(View.VISIBLE);
        // %f prints six decimals, so a tap at 40.4168, -3.7038 shows "Lat: 40.416800" and "Long:
        // -3.703800".
        infoText.setText(String.format("Lat: %f\nLong: %f", latLng.latitude, latLng.longitude));
        final Dialog dialog = new Dialog(this);
        // Any failure reaching the window is logged, and the dialog is still built and shown.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close the dialog, so one of the two buttons always runs
        // and restores the map state.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        ((TextView) dialog.findViewById(R.id.txtTitulo)).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.txtMsg)).setText(R.string.nuevonombre);
        final EditText nameInput = dialog.findViewById(R.id.nuevoRegistro);
        // When editing, the current name is filled in so the user can keep or change it.
        if (place != null) {
            nameInput.setText(place.getName());
        }
        Button ok = dialog.findViewById(R.id.btnOk);
        ButtonSpans.applyOkSpansVariant(this, ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "ParentActivation" is not accepted as a place name
                if (nameInput.length() > 0) {
                    if (!nameInput.getText().toString().equalsIgnoreCase("ParentActivation")) {
                        String name = nameInput.getText().toString();
                        Intent data = new Intent();
                        // A new site is returned as a fresh PlaceItem with resultop 0. An existing
                        // one is changed in place, including its coordinates moving to the tapped
                        // point, and returned with resultop 1.
                        if (place == null) {
                            data.putExtra("result", new PlaceItem(name, latLng.latitude, latLng.longitude, 0, false));
                            data.putExtra("resultop", 0);
                        } else {
                            place.setName(name);
                            place.setLatitude(latLng.latitude);
                            place.setLongitude(latLng.longitude);
                            data.putExtra("result", place);
                            data.putExtra("resultop", 1);
                        }

                        // setResult must come before finish for the caller to receive the data;
                        // the restore steps below still run in this click.
                        GeoMarcarSitiosActivity.this.setResult(RESULT_OK, data);
                        GeoMarcarSitiosActivity.this.finish();
                    }
                }
                // As with Cancel, map clicks are switched back on so another point can be picked.
                map.setOnMapClickListener(GeoMarcarSitiosActivity.this);
                Marker previous = savedMarker;
                // The tapped marker is always dropped. If an earlier marker was hidden, it becomes
                // the current marker again and is shown.
                marker.remove();
                if (previous != null) {
                    marker = savedMarker;
                    marker.setVisible(true);
                }
                dialog.dismiss();
            }
        });

        View cancel = dialog.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpans(this, (Button) cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.setOnMapClickListener(GeoMarcarSitiosActivity.this);
                Marker previous = GeoMarcarSitiosActivity.this.savedMarker;
                GeoMarcarSitiosActivity.this.marker.remove();
                if (previous != null) {
                    marker = savedMarker;
                    marker.setVisible(true);
                }
                // Unlike OK, Cancel also hides the coordinate text, since no point was chosen.
                infoText.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Requests an update every 1000 ms at balanced power accuracy.
        this.locationRequest = new LocationRequest();
        this.locationRequest.setInterval(1000);
        this.locationRequest.setFastestInterval(1000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @
            Override
    public boolean onSupportNavigateUp() {
        // Leaving by the up arrow sets no result, so the caller receives the default cancelled
        // result.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Any failure while styling the action bar is logged, and the rest of onCreate still runs,
        // so the map and buttons are set up anyway.
        try {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ActionBar actionBar = this.getSupportActionBar();
            TextView tv = new TextView(this);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            tv.setText(getString(R.string.addsite));
            tv.setTextColor(getResources().getColor(R.color.colorAccent));
            tv.setGravity(Gravity.LEFT);
            // 30 dp converted to pixels; at a density of 2.0 the right margin is 60 px.
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            tv.setLayoutParams(layoutParams);
            // The single-argument setTextSize takes scaled pixels, so the title is 24 sp.
            tv.setTextSize(24);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            Typeface barlowFont = ResourcesCompat.getFont(this, R.font.barlow_bold );
            tv.setTypeface(barlowFont);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back2);
            // Tints the back arrow with the accent colour to match the title text.
            upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is delivered later through this callback and uses the buttons and place
        // assigned below.
        this.mapFragment.getMapAsync(this);
        destinoButton = findViewById(R.id.btnDestino);
        circleDrawerView = findViewById(R.id.circle_drawer_view);
        circleDrawerView.setVisibility(View.GONE);
        drawStateButton = findViewById(R.id.btn_draw_State);
        redrawButton = findViewById(R.id.btnRedibujar);
        saveButton = findViewById(R.id.btnGuardar);
        radioText = findViewById(R.id.btnRadio);
        infoText = findViewById(R.id.btnInfo);
        infoText.setVisibility(View.INVISIBLE);
        radioText.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        redrawButton.setVisibility(View.INVISIBLE);
        drawStateButton.setVisibility(View.INVISIBLE);
        // A missing extra leaves place null, which is what onMapReady checks to choose new-site
        // mode.
        place = getIntent().getParcelableExtra("dire");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geoschool, menu);
        // Only the map-type toggle stays visible from the shared menu; the other listed items are
        // hidden.
        menu.findItem(R.id.mnuActivar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuRastreo).setVisible(false);
        menu.findItem(R.id.mnuMenu).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The checked state tracks hybrid view: a checked item switches back to normal with a
        // satellite icon, and an unchecked one switches to hybrid with a map icon.
        switch (item.getItemId()) {
            case R.id.mnuMapa:
                if (item.isChecked()) {
                    this.setMapType(1);
                    item.setIcon(R.drawable.ic_satellite_black_24dp);
                    item.setChecked(false);
                } else {
                    this.setMapType(3);
                    item.setIcon(R.drawable.ic_map_black_24dp);
                    item.setChecked(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only codes 1 (normal) and 3 (hybrid) are handled; any other value returns without changing
     * the map or rerunning setup.
     */
    public void setMapType(final int type) {
        switch (type) {
            default:
                return;
            case 1:
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        // Rerunning onMapReady reapplies the UI settings and redraws the place marker after the
        // type change.
        this.onMapReady(this.map);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed only on a connected client, since the fused API call needs a live
        // connection.
        if (this.apiClient != null && this.apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 99 is the request code used by requestLocationPermission; results for other requests are
        // ignored here.
        if (requestCode != 99) {
            return;
        }
        // grantResults can be empty when the request is interrupted, so its length is checked
        // first. Any refusal closes the screen after the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (this.apiClient == null) {
                    this.buildGoogleApiClient();
                }
                this.map.setMyLocationEnabled(true);
            }
            return;
        }
        Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * connect() returns at once; onConnected or onConnectionFailed is called later with the
     * outcome.
     */
    protected synchronized void buildGoogleApiClient() {
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
        this.apiClient.connect();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Frames the loaded place at zoom 14, wider than the 16 used when the marker is placed; its
     * button is shown only when a place was passed in.
     */
    public void verDestino(View view) {
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0f));
    }

}
