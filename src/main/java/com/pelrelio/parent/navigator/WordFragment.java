/*
 * Filter list screen for list type 2, using the default word layout.
 */
package com.pelrelio.parent.navigator;

public class WordFragment extends FilterListFragment {
	public WordFragment(){
		super(2);
	}
}
