/*
 * Grid of flagged apps whose primary category is 1.
 */
package com.pelrelio.parent.apps;

public class FeaturedAppsFragment extends AllAppsFragment {

    public FeaturedAppsFragment() {
        super();
        this.mode = 1;
    }

}
