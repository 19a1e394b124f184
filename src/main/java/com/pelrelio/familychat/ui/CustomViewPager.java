package com.pelrelio.familychat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose swiping can be switched off. While disabled, touches are neither intercepted nor
 * consumed, so child views still receive them.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try
        {
            // Returning false when paging is off, or when the superclass throws, passes the event
            // through to the children instead of moving pages.
            if (this.pagingEnabled) {
                return super.onInterceptTouchEvent(event);
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try
        {
            if (this.pagingEnabled)
            {
                return super.onTouchEvent(event);
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    /**
     * Touch event is ignore when onTouchEvent has been overriden, add this to able to click on any widget placed on the View Pager.
     */
    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        return true;
    }

    /**
     * Only affects touch events that arrive after this call.
     */
    public void setPagingEnabled(boolean enabled) {
        try
        {
            this.pagingEnabled = enabled;
        }
        catch (Exception ex)
        {

        }
    }
}
