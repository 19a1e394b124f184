/*
 * Fits a checked text view's font to its width with the same single-line binary search, but only
 * for text that renders on one line. Text of several words is left alone when the view allows more
 * than one line. maxSize is the text size at construction and minSize is 0 until set. A fit runs
 * from onLayout, from width changes and from text changes, and any exception is dropped.
 */
package com.pelrelio.parent.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class AutoSizeCheckedText extends AppCompatCheckedTextView {

    private float minSize;
    private float maxSize;
    private Paint paint = new Paint();

    protected AutoSizeCheckedText() {
        super(null, null);
    }

    public AutoSizeCheckedText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size set on the view is the largest size the fit may choose.
        maxSize = getTextSize();
    }

    /**
     * Counts runs between whitespace. Leading whitespace adds an empty first element, so " a b"
     * gives 3, while null or empty text gives 0.
     */
    private static int countWords(String text) {
        if (text == null || text.isEmpty()) return 0;
        String[] words = text.split("\\s+");
        return words.length;
    }

    private void fitText(String text, int width) {
        try {
            if (width <= 0 || text == null || text.length() == 0) {
                return;
            }

            // Example: "Allow calls" has 2 words, so with maxLines 2 its size is kept. A single
            // word is always fitted, and several words are fitted when getMaxLines() is 1 or less,
            // as it is when no line limit is set.
            if (countWords(text) != 1 && getMaxLines() > 1) {
                return;
            }

            // Width inside horizontal padding; height plays no part.
            int availableWidth = width - getPaddingLeft() - getPaddingRight();

            if (getPaint() != null) {
                paint.set(getPaint());
                float textSizeLocal, lo = minSize, hi = maxSize;
                // Halves the range until it is at most 0.5 px wide. Each call starts again from
                // the full range. With minSize 10 and maxSize 30 the first trial is 20.
                while ((hi - lo) > 0.5) {
                    textSizeLocal = (hi + lo) / 2;
                    paint.setTextSize(textSizeLocal);
                    if (paint.measureText(text) >= availableWidth) {
                        hi = textSizeLocal;
                    } else {
                        lo = textSizeLocal;
                    }
                }
                // If no trial size was narrower than the space, lo is still minSize.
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
        // Only a width change triggers a fit.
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
            // Uses the new text passed in. Before layout getWidth() is 0, so nothing changes.
            fitText(text.toString(), getWidth());
        } catch (Exception e) {
        }
    }

    /**
     * Stored only; it applies from the next fit.
     */
    public void setMinTextSize(float mMinTextSize) {
        minSize = mMinTextSize;
    }
}
