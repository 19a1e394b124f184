// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The x labels and the one data set of a chart, with the plain readers the chart views draw from.
 */
public class ChartData<D extends DataSet<? extends Entry>> {
    final ArrayList<String> xVals;
    /**
     * Holds one data set, unlike MPAndroidChart, whose ChartData can hold several.
     */
    final D dataSet;

    ChartData(ArrayList<String> xVals, D dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public int getEntryCount() {
        return dataSet.entries.size();
    }

    public float getValue(int i) {
        return dataSet.entries.get(i).getVal();
    }

    public int getColor(int i) {
        return dataSet.getColor(i);
    }

    /** The x label of entry i, or "" when it has none. */
    public String getLabel(int i) {
        int x = dataSet.entries.get(i).getXIndex();
        return x >= 0 && x < xVals.size() ? xVals.get(x) : "";
    }
}
