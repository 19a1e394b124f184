/*
 * Filter list screen for list type 0, the only type allowing marking.
 */
package com.pelrelio.parent.navigator;

public class WhitelistFragment extends FilterListFragment{
	public WhitelistFragment(){
		super(0);
	}
}
