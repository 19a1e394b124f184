/*
 * Shrinks a text view's font so its whole text fits on one line across the view's width, fitting
 * again on each layout, width change and text change. fitText binary-searches between minTextSize
 * and maxTextSize, measuring each trial size with a scratch Paint copied from the view's paint,
 * and applies the result in pixels. maxTextSize is the text size the view has at construction, and
 * minTextSize is 0 until setMinTextSize is called. Exceptions in every hook are caught and
 * dropped.
 */
package com.pelrelio.parent.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdjustTextView extends AppCompatTextView {

    /**
     * Scratch paint for trial sizes, so the search never changes the view's own paint before the
     * final size is chosen.
     */
    private Paint paint = new Paint();
    private float minTextSize, maxTextSize;

    public AdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    private void fitText(String text, int width) {
        try {
            if (width <= 0 || text == null || text.length() == 0) {
                return;
            }

            // Only horizontal padding is removed and height is never checked, so the fit is for
            // one line of text.
            int availableWidth = width - getPaddingLeft() - getPaddingRight();

            if (getPaint() != null) {
                paint.set(getPaint());
                float textSizeLocal, lo = minTextSize, hi = maxTextSize;
                // Halves the range until it is at most 0.5 px wide. Each call starts again from
                // the full range. With min 0 and max 40 the first trial is 20.
                while ((hi - lo) > 0.5) {
                    textSizeLocal = (hi + lo) / 2;
                    paint.setTextSize(textSizeLocal);
                    // An exact fit counts as too big, so lo only ever holds a size
                    // strictly narrower than the space.
                    if (paint.measureText(text) >= availableWidth) {
                        hi = textSizeLocal;
                    } else {
                        lo = textSizeLocal;
                    }
                }
                // lo is the largest trial that was narrower than the space; if none was, it stays
                // at minTextSize even though the text is still too wide. Setting the size can lead
                // to another layout pass and so another fitText call, which restarts from the same
                // full range and lands on the same lo.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            fitText(getText().toString(), getWidth());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A change in height alone is ignored, because the fit depends only on width.
        if (w != oldw) {
            try {
                fitText(getText().toString(), w);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        try {
            // Before the first layout getWidth() is 0, so fitText returns and the size is left as
            // it is.
            fitText(text.toString(), getWidth());
        } catch (Exception e) {
        }
    }

    /**
     * Only stores the bound; it is used from the next fit.
     */
    public void setMinTextSize(float mMinTextSize) {
        minTextSize = mMinTextSize;
    }

}
