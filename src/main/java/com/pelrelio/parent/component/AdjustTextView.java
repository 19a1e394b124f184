package com.pelrelio.parent.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.u;

/**
 * A text view that shrinks its text until the whole string, measured on one line, fits the padded
 * width.
 */
public class AdjustTextView extends u {

    private Paint paint = new Paint();
    private float minTextSize, maxTextSize;

    public AdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the layout attributes is the starting upper bound.
        maxTextSize = getTextSize();
    }

    private void fitText(String text, int width) {
        try {
            if (width <= 0 || text == null || text.length() == 0) {
                return;
            }

            int availableWidth = width - getPaddingLeft() - getPaddingRight();

            if (getPaint() != null) {
                paint.set(getPaint());
                float textSizeLocal;
                // Halves the range until it is at most 0.5 px wide. The bounds are narrowed in
                // place, so a later call starts from the range left by the previous one. With min
                // 0 and max 40 the first trial is 20.
                while ((maxTextSize - minTextSize) > 0.5) {
                    textSizeLocal = (maxTextSize + minTextSize) / 2;
                    paint.setTextSize(textSizeLocal);
                    // An exact fit counts as too big, so minTextSize only ever holds a size
                    // strictly narrower than the space.
                    if (paint.measureText(text) >= availableWidth) {
                        maxTextSize = textSizeLocal;
                    } else {
                        minTextSize = textSizeLocal;
                    }
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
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
        // Only a width change triggers refitting; height changes are ignored.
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
            fitText(text.toString(), getWidth());
        } catch (Exception e) {
        }
    }

    public void setMinTextSize(float mMinTextSize) {
        minTextSize = mMinTextSize;
    }

}
