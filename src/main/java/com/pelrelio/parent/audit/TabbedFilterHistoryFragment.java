/*
 * Shows history entries of filter types 4, 1, 2 and 3, with 4 deciding the layout and menu group.
 */
package com.pelrelio.parent.audit;

public class TabbedFilterHistoryFragment extends FilterHistoryFragment
{

    public TabbedFilterHistoryFragment()
    {
        filterTypes = new int[]{4, 1, 2, 3};
    }

}
