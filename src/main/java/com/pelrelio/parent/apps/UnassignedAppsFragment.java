/*
 * Grid of flagged apps whose primary category is 0.
 */
package com.pelrelio.parent.apps;

public class UnassignedAppsFragment extends AllAppsFragment {

    public UnassignedAppsFragment() {
        super();
        this.mode = 0;
    }
}
