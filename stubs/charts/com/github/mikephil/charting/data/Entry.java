// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

/**
 * One value of a chart at an x index (the index into the chart data's x labels).
 */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    float getVal() {
        return val;
    }

    int getXIndex() {
        return xIndex;
    }
}
