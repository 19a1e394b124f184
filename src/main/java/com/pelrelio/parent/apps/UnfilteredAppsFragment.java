/*
 * Grid of every flagged app, whatever its category (mode -1).
 */
package com.pelrelio.parent.apps;

public class UnfilteredAppsFragment extends AllAppsFragment {

    public UnfilteredAppsFragment() {
        super();
        this.mode = -1;
    }
}
