package com.pelrelio.parent.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the map screens; they keep it hidden.
 */
public class CircleTouchView extends View {
    public CircleTouchView(Context context) {
        super(context);
    }

    public CircleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
