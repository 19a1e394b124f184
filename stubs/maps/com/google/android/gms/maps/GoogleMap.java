// Stand-in for Google Maps' GoogleMap: keeps markers, circles and the camera, and has the plain
// MapSurface view redraw them. A tap on that view is reported to the OnMapClickListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private OnMapClickListener clickListener;
    MapSurface surface;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    void invalidate() {
        if (surface != null) surface.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        invalidate();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        // Zoom is kept as given; Google Maps clamps it to the map's minimum and maximum zoom
        // levels.
        cameraPosition = new CameraPosition(update.target, update.zoom);
        invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is stored; Google Maps throws a SecurityException without location
        // permission and draws the location dot when enabled.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** Called by MapSurface for a tap at a projected position. */
    void onTap(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }

    /** Markers and circles still on the map (not removed), in the order they were added. */
    public ArrayList<Marker> getMarkers() {
        ArrayList<Marker> list = new ArrayList<>();
        for (Marker m : markers) if (!m.isRemoved()) list.add(m);
        return list;
    }

    public ArrayList<Circle> getCircles() {
        return new ArrayList<>(circles);
    }
}
