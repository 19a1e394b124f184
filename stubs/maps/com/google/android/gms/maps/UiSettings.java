// Stand-in for Google Maps' UiSettings: the plain map view only keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean allGestures = true;
    boolean compass = true;
    boolean mapToolbar = true;
    boolean myLocationButton = true;
    boolean rotateGestures = true;
    boolean scrollGestures = true;
    boolean tiltGestures = true;
    boolean zoomControls = false;
    boolean zoomGestures = true;

    public void setAllGesturesEnabled(boolean enabled) { allGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
