/*
 * Grid of flagged apps whose primary category is 4.
 */
package com.pelrelio.parent.apps;

public class GamesAppsFragment extends AllAppsFragment {

    public GamesAppsFragment() {
        super();
        this.mode = 4;
    }
}
