// Stand-in for Google Maps' LatLng (play-services-maps draws nothing without the Play services app).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        // Longitude is kept as given; Google Maps wraps it into the range from -180 up to 180, so
        // 190 becomes -170.
        this.longitude = longitude;
    }
}
