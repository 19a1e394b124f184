package com.pelrelio.parent.planner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * App grid of PlannerModeDialog's apps tab.
 */
public class GridPlannerApps extends GridView {

    public GridPlannerApps(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
