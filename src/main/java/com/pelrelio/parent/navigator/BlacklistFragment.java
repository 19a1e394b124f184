/*
 * Filter list screen for list type 1, paired in reload with type 4.
 */
package com.pelrelio.parent.navigator;

public class BlacklistFragment extends FilterListFragment {
	public BlacklistFragment(){
		super(1);
	}
}
