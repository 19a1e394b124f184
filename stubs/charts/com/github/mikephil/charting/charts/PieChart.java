// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls,
// drawn plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.utils.Highlight;

/**
 * Slices proportional to the values, with a hole in the middle, the values and/or x labels
 * written on the slices, and drag-to-rotate when enabled.
 */
public class PieChart extends Chart<PieData> {
    private float holeRadiusPercent = 50f;
    private boolean drawYValues = true;
    private boolean drawXValues = true;
    private boolean rotationEnabled = true;
    private boolean usePercentValues = false;
    private float rotation = 270f;
    private float lastTouchAngle = 0f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Percent of the radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawXValues(boolean enabled) {
        drawXValues = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** No slice is drawn raised in this stand-in, so any highlight (or null) only redraws. */
    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLegendAndDescription(canvas);
        if (data == null) return;
        float total = 0f;
        for (int i = 0; i < data.getEntryCount(); i++) total += data.getValue(i);
        if (total <= 0f) return;
        float cx = getWidth() / 2f;
        float cy = (getHeight() - legendHeight()) / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        if (radius <= 0f) return;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = rotation;
        for (int i = 0; i < data.getEntryCount(); i++) {
            float sweep = data.getValue(i) / total * 360f * phase;
            shapePaint.setColor(data.getColor(i));
            canvas.drawArc(box, angle, Math.max(0f, sweep - data.getSliceSpace()), true, shapePaint);
            double mid = Math.toRadians(angle + sweep / 2f);
            float tr = radius * (0.5f + holeRadiusPercent / 200f);
            float tx = cx + (float) (tr * Math.cos(mid));
            float ty = cy + (float) (tr * Math.sin(mid));
            if (drawYValues) {
                String value = usePercentValues ? String.format("%.1f %%", data.getValue(i) / total * 100f)
                        : String.valueOf((int) data.getValue(i));
                canvas.drawText(value, tx, ty, valuePaint);
            }
            if (drawXValues) {
                canvas.drawText(data.getLabel(i), tx, ty + valuePaint.getTextSize(), valuePaint);
            }
            angle += sweep;
        }
        shapePaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, shapePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled) return super.onTouchEvent(event);
        float cy = (getHeight() - legendHeight()) / 2f;
        float touchAngle = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - getWidth() / 2f));
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            rotation += touchAngle - lastTouchAngle;
            invalidate();
        }
        lastTouchAngle = touchAngle;
        return true;
    }
}
