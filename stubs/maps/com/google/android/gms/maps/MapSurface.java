// Stand-in drawing surface for the Google Maps stand-in: a plain Web-Mercator projection around the
// camera; markers are drawn as dots, circles as circles of their radius in metres. A tap is turned
// back into a LatLng and reported to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MapSurface extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double mercatorX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    float[] toScreen(LatLng p) {
        LatLng c = map.getCameraPosition().target;
        double ws = worldSize();
        float x = (float) (getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(c.longitude)) * ws);
        float y = (float) (getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(c.latitude)) * ws);
        return new float[]{x, y};
    }

    LatLng fromScreen(float x, float y) {
        LatLng c = map.getCameraPosition().target;
        double ws = worldSize();
        double mx = mercatorX(c.longitude) + (x - getWidth() / 2.0) / ws;
        double my = mercatorY(c.latitude) + (y - getHeight() / 2.0) / ws;
        double lng = mx * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lng);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only hybrid changes the look; none, satellite and terrain are drawn like normal, where
        // Google Maps shows no map for none and imagery or relief for the others.
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? 0xff4e6b45 : 0xffe8e4d8);
        double ws = worldSize();
        for (Circle circle : map.getCircles()) {
            if (!circle.isVisible()) continue;
            float[] p = toScreen(circle.getCenter());
            double metresPerPx = 40075016.686 * Math.cos(Math.toRadians(circle.getCenter().latitude)) / ws;
            float r = (float) (circle.getRadius() / metresPerPx);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(p[0], p[1], r, paint);
            if (circle.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(p[0], p[1], r, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) continue;
            float[] p = toScreen(marker.getPosition());
            // Every marker gets this same red pin, whatever its options say.
            paint.setColor(0xffd32f2f);
            canvas.drawCircle(p[0], p[1] - 12 * density, 8 * density, paint);
            canvas.drawLine(p[0], p[1] - 12 * density, p[0], p[1], paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger lift counts as a tap, even after a drag, and nothing pans or zooms whatever
        // UiSettings holds, unlike Google Maps.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.onTap(fromScreen(event.getX(), event.getY()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
