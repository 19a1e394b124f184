/*
 * Grid of flagged apps whose primary category is 6.
 */
package com.pelrelio.parent.apps;

public class MusicAppsFragment extends AllAppsFragment {

    public MusicAppsFragment() {
        super();
        this.mode = 6;
    }
}
