/*
 * Subclass of FilterHistoryFragment that adds nothing; all behaviour is inherited.
 */
package com.pelrelio.parent.audit;

public class PendingListFragment
		extends FilterHistoryFragment
{

}
