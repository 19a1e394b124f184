/*
 * Grid of flagged apps whose primary category is 5.
 */
package com.pelrelio.parent.apps;

public class EbookAppsFragment extends AllAppsFragment {

    public EbookAppsFragment() {
        super();
        this.mode = 5;
    }
}
