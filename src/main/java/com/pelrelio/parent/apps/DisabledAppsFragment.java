/*
 * Grid of apps without flags, whatever their category (mode 1000).
 */
package com.pelrelio.parent.apps;

public class DisabledAppsFragment extends AllAppsFragment {

    public DisabledAppsFragment() {
        super();
        this.mode = 1000;
    }
}
