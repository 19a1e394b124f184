/*
 * Filter list screen for list type 3, shown with the url layout.
 */
package com.pelrelio.parent.navigator;

public class UrlFragment extends FilterListFragment {
	public UrlFragment(){
		super(3);
	}
}
