/*
 * Grid of flagged apps whose primary category is 7.
 */
package com.pelrelio.parent.apps;

public class CameraAppsFragment extends AllAppsFragment {

    public CameraAppsFragment() {
        super();
        this.mode = 7;
    }
}
