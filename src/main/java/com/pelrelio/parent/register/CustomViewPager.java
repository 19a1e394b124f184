package com.pelrelio.parent.register;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that reports horizontal swipes to a SwipeListener. pagingMode bits decide which
 * directions the pager itself still handles: bit 0 (1) for leftward, bit 1 (2) for rightward. With
 * 0, both directions go only to the listener.
 */
public class CustomViewPager extends ViewPager {

    private int pagingMode = 0;
    private float startX;
    /**
     * Set once a gesture's swipe has been reported, so one swipe calls the listener once.
     */
    private boolean swipeReported;
    private SwipeListener listener = null;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingMode = 0;
    }

    /**
     * Every gesture's distance is measured from the x recorded here.
     */
    private boolean isActionDown(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            startX = e.getX();
            swipeReported = false;
            return true;
        }

        return false;
    }

    /**
     * Also checked on MOVE, so a drag is reported as soon as it passes 100 px.
     */
    private boolean isMovedRight(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
            float endX = e.getX();
            float diffX = Math.abs(startX - endX);

            // Check for movement of more than 100 pixels to the right
            if (startX - endX < 0 && diffX > 100) {
                return true;
            }
        }

        return false;
    }

    private boolean isMovedLeft(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            startX = e.getX();
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
            float endX = e.getX();
            float diffX = Math.abs(startX - endX);

            // Check for movement of more than 100 pixels to the left
            if (startX - endX > 0 && diffX > 100) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            if (isActionDown(e)) {
                return super.onInterceptTouchEvent(e);
            }
            if (isMovedLeft(e)) {
                // Swiped to the left
                int mask = 0b00000001;
                if ((pagingMode & mask) != 0) {
                    return super.onInterceptTouchEvent(e);
                }
                if (listener != null && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeNext();
                }
            }
            if (isMovedRight(e)) {
                // Swiped to the right
                int mask = 0b00000010;
                if ((pagingMode & mask) != 0) {
                    return super.onInterceptTouchEvent(e);
                }
                if (listener != null && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipePrevious();
                }
            }
        } catch (Exception e1) {
        }
        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            if (isActionDown(e)) {
                return super.onTouchEvent(e);
            }
            if (isMovedLeft(e)) {
                // Swiped to the left
                int mask = 0b00000001;
                if ((pagingMode & mask) != 0) {
                    return super.onTouchEvent(e);
                }
                if (listener != null && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeNext();
                }
            }
            if (isMovedRight(e)) {
                // Swiped to the right
                int mask = 0b00000010;
                if ((pagingMode & mask) != 0) {
                    return super.onTouchEvent(e);
                }
                if (listener != null && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipePrevious();
                }
            }
        } catch (Exception e1) {
        }
        return false;
    }


    /**
     * Always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        return true;
    }

    public void setListener(SwipeListener l) {
        listener = l;
    }

    /**
     * mode is a bit mask: 1 keeps pager paging for leftward swipes, 2 for rightward, 3 for both.
     */
    public void setPagingMode(int mode) {
        pagingMode = mode;
    }
}
