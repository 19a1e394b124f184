/*
 * Lets the user place or edit one circular zone on a Google map and hand it back to the calling
 * activity. onCreate builds the toolbar and finds the controls, then asks for the map. onMapReady
 * sets up the location layer, asking for permission when needed, and in editing mode (static mode
 * not 0) draws the GeoItem passed as "direc". A map tap in onMapClick draws a new marker with a
 * 200 m circle, and the enlarge, shrink and save handlers all work on the zona and marcador
 * fields, which hold the newest pair. The resize step comes from SettingsStore and can be changed
 * in the menu's distance dialog, and saving returns a new GeoItem under the "result" extra with
 * RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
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
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GeoMarcarZonas extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, LocationListener {
    /**
     * Read in onMapReady: 0 hides every editing control until the first map tap, and any other
     * value loads and draws the GeoItem from the "direc" extra. Because it is static, all
     * instances of this activity share it.
     */
    public static int mode;
    /**
     * Centre of the current zone, set in onMapReady in editing mode or by each map tap, and read
     * by verDestino and when saving.
     */
    private LatLng destination;
    /**
     * Zone loaded from the intent in editing mode; saving builds its GeoItem in a local variable
     * and leaves this field as it is.
     */
    private GeoItem geoItem;
    GoogleMap map;
    SupportMapFragment mapFragment;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;

    private ImageButton bDest, btnRedibujar;

    private TextView btnRadio;
    private TextView btnInfo;
    /**
     * Newest circle drawn, with its radius in metres; agrandar, disminuir and saving read and
     * change it. It stays null until the map draws one.
     */
    Circle zona;
    /**
     * Newest marker, paired with zona; onMapClick hides earlier pairs rather than removing them.
     */
    Marker marcador;
    private ImageButton btnGuardar;
    private CircleTouchView circleDrawerView;
    private ImageButton drawState;
    /**
     * Distance menu item, captured in onCreateOptionsMenu; the distance dialog writes the chosen
     * step into its title.
     */
    private MenuItem metrosMenuItem;

    /**
     * Asks for fine location only when it is not already held, using request code 99, which
     * onRequestPermissionsResult answers. When Android says a rationale should be shown, an
     * explanation dialog appears first and its OK button makes the request; the dialog has no
     * other button.
     */
    private void requestLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Permission Needed");
                builder.setMessage("This app needs the Location permission, please accept to use location functionality");
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(GeoMarcarZonas.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);
                            }
                        });
                builder.create().show();
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }
    /**
     * Shows ten radius steps and stores the picked one in SettingsStore, in metres. The row
     * position chooses the value in the switch below, so rows and cases must stay in the same
     * order; a row added without a matching case does nothing when tapped.
     */
    private void mostrarDialogoDistancia() {
        Dialog dialogo = new Dialog(this);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setContentView(R.layout.dialog_escuchame);
        ButtonSpans.applyOkPressedSpans(this,dialogo.findViewById(R.id.btnOk));
        ButtonSpans.applyBackSpans(this,dialogo.findViewById(R.id.btnCancel));
        // The step is stored as soon as a row is picked, so both buttons only close the dialog.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.dismiss();
            }
        };
        dialogo.findViewById(R.id.btnOk).setOnClickListener(closeListener);
        dialogo.findViewById(R.id.btnCancel).setOnClickListener(closeListener);
        ArrayList<Elementos> listaEscuchame = new ArrayList<>();
        // String.format with no arguments returns the label unchanged, so each row shows its text
        // as written.
        listaEscuchame.add(new Elementos(String.format("5 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("10 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("50 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("100 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("200 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("500 M"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("1 KM"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("5 KM"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("10 KM"), 0, 10));
        listaEscuchame.add(new Elementos(String.format("50 KM"), 0, 10));
        ElementosAdapter adaptador = new ElementosAdapter(this,
                listaEscuchame, 11);
        ListView listar = dialogo.findViewById(R.id.listaOpc);
        listar.setAdapter(adaptador);
        listar.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position,
                                            long id) {
                        // Example: tapping the seventh row (position 6) stores 1000 and sets the
                        // menu title to "1 KM", with the icon cleared so the item is shown by its
                        // title. getMetrosMenuItem is set here because this dialog opens only from
                        // the mnuMetros item, after onCreateOptionsMenu stored it.
                        switch (position) {
                            case 0:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(5);
                                getMetrosMenuItem().setTitle("5 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                            break;
                            case 1:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(10);
                                getMetrosMenuItem().setTitle("10 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 2:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(50);
                                getMetrosMenuItem().setTitle("50 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 3:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(100);
                                getMetrosMenuItem().setTitle("100 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 4:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(200);
                                getMetrosMenuItem().setTitle("200 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 5:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(500);
                                getMetrosMenuItem().setTitle("500 M");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 6:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(1000);
                                getMetrosMenuItem().setTitle("1 KM");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 7:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(5000);
                                getMetrosMenuItem().setTitle("5 KM");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 8:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(10000);
                                getMetrosMenuItem().setTitle("10 KM");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                            case 9:
                                SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRadio(50000);
                                getMetrosMenuItem().setTitle("50 KM");
                                getMetrosMenuItem().setIcon(null);
                                dialogo.dismiss();
                                break;
                        }
                    }
                });

        dialogo.show();
    }

    /**
     * Stores the map, sets up the location layer and gestures, then either hides the controls
     * (mode 0) or draws the zone being edited. On Android 6.0 and later without fine location
     * permission it only makes the request. The client, the my-location layer and the gesture
     * settings then wait for onRequestPermissionsResult, which builds the client and turns the
     * layer on but does not apply the gesture settings. The null check means the client is built
     * at most once, even when setMapType runs this method again.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestLocationPermission();
            else {
                if (mGoogleApiClient == null)
                    buildGoogleApiClient();
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(true);
                map.getUiSettings().setScrollGesturesEnabled(true);
                map.getUiSettings().setTiltGesturesEnabled(true);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        } else {
            // Below Android 6.0 permissions are granted at install time, so no runtime check is
            // made.
            if (mGoogleApiClient == null)
                buildGoogleApiClient();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
        }
        // The click listener is set in every branch, including while permission is still pending,
        // so zones can be placed without the location layer.
        map.setOnMapClickListener(this);
        // In mode 0 the controls stay hidden until onMapClick shows them with the first zone.
        if (mode == 0) {
            bDest.setVisibility(View.INVISIBLE);
            btnGuardar.setVisibility(View.INVISIBLE);
            btnRedibujar.setVisibility(View.INVISIBLE);
            drawState.setVisibility(View.INVISIBLE);
            btnRadio.setVisibility(View.INVISIBLE);
            btnInfo.setVisibility(View.INVISIBLE);
        } else {
            Intent l = getIntent();
            geoItem = l.getParcelableExtra("direc");
            btnInfo.setText(geoItem.getDescription());
            if (marcador!=null&&zona!=null) {
                marcador.remove();
                zona.remove();
            }

            double latitude=geoItem.getLatitude();
            double longitude=geoItem.getLongitude();

            destination = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(destination);//marker
            markerOptions.draggable(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));

            marcador = map.addMarker(markerOptions);
            // Zoom 16 frames the zone closely; verDestino later uses the wider 14.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 16));
            // The radius comes from the saved item, in metres. The circle has no outline and is
            // not clickable, so taps on it still reach onMapClick.
            zona = map.addCircle(new CircleOptions().strokeWidth(0).center(destination)
                    .radius(geoItem.getRadius()).strokeColor(Color.TRANSPARENT).fillColor(0x55008080).clickable(false));
            // The label truncates the radius to an int, so 200.0 shows as "200M".
            btnRadio.setText(String.format("%dM",(int)zona.getRadius()));
        }
    }

    /**
     * Each tap starts a new zone at the tapped point with a fixed 200 m radius that ignores the
     * stored step. The old marker and circle are only hidden, so they stay attached to the map
     * while zona and marcador move to the new pair. The tap also reveals every editing control
     * that mode 0 kept hidden.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (marcador!=null&&zona!=null) {
            marcador.setVisible(false);
            zona.setVisible(false);
        }
        MarkerOptions markerOptions=new MarkerOptions();
        markerOptions.position(point);//marker
        markerOptions.draggable(true);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
        marcador=map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
        zona = map.addCircle(new CircleOptions().strokeWidth(0).center(point).radius(200).strokeColor(Color.TRANSPARENT).fillColor(0x55008080).clickable(false));
        btnRadio.setText(String.format("%dM",(int)zona.getRadius()));
        destination=point;
        bDest.setVisibility(View.VISIBLE);
        btnRedibujar.setVisibility(View.VISIBLE);
        drawState.setVisibility(View.VISIBLE);
        btnGuardar.setVisibility(View.VISIBLE);
        btnRadio.setVisibility(View.VISIBLE);
        btnInfo.setVisibility(View.VISIBLE);
        // Coordinates use six decimals in the default locale; a tap at 40.4168, -3.7038 reads
        // "Lat: 40.416800" and "Long: -3.703800" on two lines.
        btnInfo.setText(String.format("Lat: %f\nLong: %f", point.latitude, point.longitude));
    }

    /**
     * Builds a balanced-power request with a one-second interval and fastest interval and keeps it
     * in mLocationRequest.
     */
    @Override
    public void onConnected( Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public MenuItem getMetrosMenuItem() {
        return metrosMenuItem;
    }

    public void setMetrosMenuItem(MenuItem metrosMenuItem) {
        this.metrosMenuItem = metrosMenuItem;
    }

    /**
     * Recentres on the current zone at zoom 14, one step wider than the 16 used when a zone is
     * drawn. Only onMapReady in editing mode or a map tap sets destination.
     */
    public void verDestino(View v) {
    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(destination,14));
    }

    /**
     * Grows the zone by the step that SettingsStore.getMetersRadius returns, in metres, with no
     * upper bound. Example: a 200 m circle with a 50 m step becomes 250 m, and the label reads
     * "250M".
     */
    public void agrandar(View v) {
        zona.setRadius(zona.getRadius()+SettingsStore.getInstance(this).getMetersRadius());
        btnRadio.setText(String.format("%dM",(int)zona.getRadius()));
    }

    /**
     * Shrinks by the same step but never below zero: a radius no larger than the step drops
     * straight to 0. Example with a 50 m step: 200 becomes 150, while 50 or 40 becomes 0.
     */
    public void disminuir(View v) {
        if (zona.getRadius()>SettingsStore.getInstance(this).getMetersRadius()&&zona.getRadius()>0) {
            zona.setRadius(zona.getRadius() - SettingsStore.getInstance(this).getMetersRadius());
        } else
            zona.setRadius(0);
        btnRadio.setText(String.format("%dM",(int)zona.getRadius()));
    }

    /**
     * Asks for a zone name in a dialog that back or an outside touch cannot close. OK with a
     * non-empty name other than "ParentActivation" (in any letter case) packs destination, the
     * name and the circle radius into a new GeoItem, returns it as the "result" extra with
     * RESULT_OK and finishes. Whether or not the name is accepted, OK then removes the current
     * marker and circle and hides the save button, as Cancel does.
     */
    public void guardarNuevaZona(View v) {
        final Dialog dialog = new Dialog(GeoMarcarZonas.this);
        try {
            // A failure while setting the transparent background is only logged under the "Genio"
            // tag, so the dialog still opens.
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
        txtTitulo.setVisibility(View.GONE);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.nuevonombre);
        final EditText input = dialog.findViewById(R.id.nuevoRegistro);
        Button btnOK = dialog.findViewById(R.id.btnOk);
        ButtonSpans.applyOkSpansVariant(this, btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // input.length() counts characters, so a name made of one space passes this check.
                if (input.length() > 0&&!input.getText().toString().equalsIgnoreCase("ParentActivation")) {
                    final String mtexto = input.getText().toString();
                    GeoItem geoItem=new GeoItem("", "", destination.latitude, destination.longitude, mtexto, "0", zona.getRadius(), 0);
                    // The radius is also stored through setMetersRatio as an int, so 250.7 m is
                    // kept as 250.
                    SettingsStore.getInstance(GeoMarcarZonas.this).setMetersRatio((int)zona.getRadius());
                    dialog.dismiss();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", geoItem);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    dialog.dismiss();
                }
                // This part also runs after a rejected name, so an empty name clears the zone the
                // user drew.
                map.setOnMapClickListener(GeoMarcarZonas.this);
                marcador.remove();
                if (marcador != null) {
                    zona.remove();
                    btnGuardar.setVisibility(View.GONE);
                } else
                    zona.remove();
                dialog.dismiss();
            }
        });
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpans(this, btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel keeps the activity open but clears the current zone, so the user must tap
                // the map again to start over.
                map.setOnMapClickListener(GeoMarcarZonas.this);
                if (marcador != null) {
                    marcador.remove();
                    zona.remove();
                    btnGuardar.setVisibility(View.GONE);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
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

    /**
     * Sets up the toolbar with a custom one-line title and a tinted back arrow, requests the map
     * and looks up the controls. Any exception while styling the toolbar is logged and skipped,
     * and the rest of the setup still runs. The map arrives later through onMapReady, which uses
     * the control fields looked up here.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo2);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);

            Window window = this.getWindow();
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(this);
            tv.setLayoutParams(params);
            tv.setText(getString(R.string.addzone));
            tv.setTextColor(getResources().getColor(R.color.colorAccent));
            tv.setGravity(Gravity.LEFT);
            // Converts 30 dp to pixels with the system display density; at density 2.0 the margin
            // is 60 px.
            int rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            params.rightMargin = rightMargin;
            tv.setLayoutParams(params);
            int sp = 24;
            // setTextSize with a bare number uses sp units.
            tv.setTextSize(sp);
            int maxLines = 1;
            tv.setMaxLines(maxLines);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(tv);
            ab.setDisplayHomeAsUpEnabled(true);
            Drawable d=getResources().getDrawable(R.drawable.ic_back2);
            // SRC_ATOP tints the arrow's visible pixels with the accent colour, matching the title
            // text.
            d.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            ab.setHomeAsUpIndicator(d);
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
        new ArrayList<GeoItem>();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        bDest = findViewById(R.id.btnDestino);
        FrameLayout fram_map = (FrameLayout) findViewById(R.id.fram_map);
        circleDrawerView = (CircleTouchView) findViewById(R.id.circle_drawer_view);

        // The touch overlay for drawing circles starts hidden, and this class never shows it.
        circleDrawerView.setVisibility(View.GONE);

        drawState = (ImageButton) findViewById(R.id.btn_draw_State);
        btnRedibujar = findViewById(R.id.btnRedibujar);
        btnGuardar = findViewById(R.id.btnGuardar);
        btnRadio = findViewById(R.id.btnRadio);
        btnInfo = findViewById(R.id.btnInfo);
    }

    /**
     * Keeps the distance item so the dialog can relabel it. Hides the activate, load and tracking
     * items, which onOptionsItemSelected has no case for.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geozonas, menu);
        setMetrosMenuItem(menu.findItem(R.id.mnuMetros));
        menu.findItem(R.id.mnuActivar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuRastreo).setVisible(false);
        return true;
    }

    /**
     * mnuMapa's checked state tracks the hybrid view. Checked means hybrid is shown and the icon
     * offers the plain map; unchecked means the plain map with a satellite icon. Each tap switches
     * to the other state through setMapType.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnuMapa:
                if (item.isChecked()) {
                    setMapType(1);
                    item.setIcon(R.drawable.ic_satellite_black_24dp);
                    item.setChecked(false);
                } else {
                    setMapType(3);
                    item.setIcon(R.drawable.ic_map_black_24dp);
                    item.setChecked(true);
                }
                return true;
            case R.id.mnuMetros:
                mostrarDialogoDistancia();
                // The distance item opens its dialog and still passes the event on to the
                // superclass.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mGoogleApiClient stays null until location permission is held and the map is ready.
        // Updates are removed only once a client has connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Answers request code 99 from requestLocationPermission. Only onMapReady makes that
        // request, after map is assigned, so map is set here. An empty result array, which Android
        // returns when the request is interrupted, counts as a denial and shows the toast.
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked again before turning on the location layer, which
                    // needs it.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        map.setMyLocationEnabled(true);
                    }
                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    /**
     * Creates the location client with this activity as both connection and failure listener and
     * starts connecting; onConnected follows once the connection succeeds. Both callers check
     * mGoogleApiClient for null first.
     */
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder mGoogleApiClientBuilder = new GoogleApiClient.Builder(this);
        mGoogleApiClientBuilder.addConnectionCallbacks(this);
        mGoogleApiClientBuilder.addOnConnectionFailedListener(this);
        mGoogleApiClientBuilder.addApi(LocationServices.API);
        mGoogleApiClient = mGoogleApiClientBuilder.build();
        mGoogleApiClient.connect();
    }

    /**
     * Only 1 and 3 are handled; any other value returns at once without changing the map or
     * running onMapReady again.
     */
    public void setMapType(int tipoMapa) {
        switch (tipoMapa) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                // The caller's value 3 becomes the hybrid map type here, so the menu numbering and
                // the map type numbering differ.
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                return;
        }
        // onMapReady runs again after a map type change only while no zone has been drawn, so a
        // zone placed or resized on the map is kept. The GoogleApiClient is built only once.
        if (zona == null)
            onMapReady(map);
    }

}
