// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(ArrayList<BarEntry> entries, String label) {
        super(entries, label);
    }
}
