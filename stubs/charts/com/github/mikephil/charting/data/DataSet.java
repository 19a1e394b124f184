// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * Entries with a label and the colours they are drawn in (entry i takes colour i, cycling).
 */
public class DataSet<T extends Entry> {
    final ArrayList<T> entries;
    final String label;
    private ArrayList<Integer> colors = new ArrayList<Integer>();

    DataSet(ArrayList<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    int getColor(int index) {
        return colors.size() == 0 ? 0xFF888888 : colors.get(index % colors.size());
    }
}
