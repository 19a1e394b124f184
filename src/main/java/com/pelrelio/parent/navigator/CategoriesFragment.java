/*
 * Filter list screen for list type 4, paired in reload with type 1.
 */
package com.pelrelio.parent.navigator;

public class CategoriesFragment extends FilterListFragment {
	public CategoriesFragment(){
		super(4);
	}
}
