// Stand-in for Google Maps' Circle: a radius in metres around a centre, drawn by the plain map view.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private final Runnable onChange;
    private double radius;
    private boolean visible = true;
    private boolean removed = false;

    public Circle(CircleOptions options, Runnable onChange) {
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.onChange = onChange;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }
}
