// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls,
// drawn plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

/**
 * Shared parts of the pie and bar views: the data, the description, the legend, value text and
 * the grow-in animation (phase 0 to 1 scales what the subclasses draw).
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data = null;
    protected String description = "Description";
    protected boolean drawLegend = true;
    protected float phase = 1f;
    protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        valuePaint.setTextSize(9f * density);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * density);
        textPaint.setColor(0xFF000000);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setDrawLegend(boolean enabled) {
        drawLegend = enabled;
        invalidate();
    }

    public void setValueTextColor(int color) {
        valuePaint.setColor(color);
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        valuePaint.setTextSize(size * getResources().getDisplayMetrics().density);
    }

    /** Grows the drawing in over the longer of the two durations (ms). */
    public void animateXY(int durationX, int durationY) {
        // One phase over the longer duration scales all drawing, unlike MPAndroidChart, which
        // animates the X and Y phases separately, each over its own duration.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Height taken at the bottom by the legend rows. */
    protected float legendHeight() {
        if (!drawLegend || data == null) return 0f;
        return data.getEntryCount() * (textPaint.getTextSize() * 1.4f);
    }

    /** One coloured square and label per entry, stacked at the bottom left. */
    protected void drawLegendAndDescription(Canvas canvas) {
        float line = textPaint.getTextSize() * 1.4f;
        if (drawLegend && data != null) {
            float y = getHeight() - legendHeight();
            for (int i = 0; i < data.getEntryCount(); i++) {
                shapePaint.setColor(data.getColor(i));
                canvas.drawRect(4f, y + 2f, 4f + line * 0.6f, y + 2f + line * 0.6f, shapePaint);
                canvas.drawText(data.getLabel(i), 8f + line * 0.6f, y + line * 0.6f, textPaint);
                y += line;
            }
        }
        if (description != null && !description.equals("")) {
            float width = textPaint.measureText(description);
            canvas.drawText(description, getWidth() - width - 4f, getHeight() - 4f, textPaint);
        }
    }
}
