/*
 * Grid of flagged apps whose primary category is 3.
 */
package com.pelrelio.parent.apps;

public class StudyAppsFragment extends AllAppsFragment {

    public StudyAppsFragment() {
        super();
        this.mode = 3;
    }
}
