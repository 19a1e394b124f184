/*
 * Receives a pager's swipe reports: a rightward drag means previous, a leftward drag means next.
 */
package com.pelrelio.parent.register;

public interface SwipeListener {
    public void onSwipePrevious();
    public void onSwipeNext();
}
