/*
 * Grid of flagged apps whose primary category is 8.
 */
package com.pelrelio.parent.apps;

public class SocialAppsFragment extends AllAppsFragment {

    public SocialAppsFragment() {
        super();
        this.mode = 8;
    }
}
