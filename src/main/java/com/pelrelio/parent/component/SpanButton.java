/*
 * Swaps a button's label while it is pressed. On touch down it stores the current text and shows
 * the text given to setTextPressed, and on up or cancel it puts the stored text back. A non-null
 * savedText marks a swap in progress. The superclass handles the event first, and its result is
 * returned unchanged.
 */
package com.pelrelio.parent.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class SpanButton extends AppCompatButton {

    private CharSequence savedText = null;
    private CharSequence pressedText = null;

    public SpanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // save default value
                    if (savedText == null && pressedText != null) {
                        savedText = getText();
                        setText(pressedText);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The original text is restored on ACTION_UP or ACTION_CANCEL.
                    if (savedText != null) {
                        setText(savedText);
                        // Clearing it ends the swap so the next press saves the label again.
                        savedText = null;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Null turns swapping off; a change takes effect from the next press.
     */
    public void setTextPressed(CharSequence text) {
        pressedText = text;
    }
}
