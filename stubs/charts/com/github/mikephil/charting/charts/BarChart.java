// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls,
// drawn plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

/**
 * One bar per entry, scaled to the largest value, with optional grid background, vertical grid
 * lines, bar shadows, a 3D top and side, values above or inside the bars and x labels below.
 */
public class BarChart extends Chart<BarData> {
    private boolean threeD = false;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow = true;
    private boolean drawValueAboveBar = true;
    private boolean drawVerticalGrid = true;
    private boolean drawXLabels = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set3DEnabled(boolean enabled) {
        threeD = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** No MarkerView is ever set, so there is no marker to draw either way. */
    public void setDrawMarkerViews(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        drawVerticalGrid = enabled;
    }

    public void setDrawXLabels(boolean enabled) {
        drawXLabels = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLegendAndDescription(canvas);
        float left = 8f;
        float top = valuePaint.getTextSize() * 1.5f;
        float right = getWidth() - 8f;
        float bottom = getHeight() - legendHeight() - (drawXLabels ? textPaint.getTextSize() * 1.6f : textPaint.getTextSize());
        if (right <= left || bottom <= top) return;
        if (drawGridBackground) {
            shapePaint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, shapePaint);
        }
        if (data == null || data.getEntryCount() == 0) return;
        int count = data.getEntryCount();
        float max = 0f;
        for (int i = 0; i < count; i++) max = Math.max(max, data.getValue(i));
        if (max <= 0f) max = 1f;
        float slot = (right - left) / count;
        float depth = threeD ? Math.min(slot * 0.2f, 12f) : 0f;
        for (int i = 0; i < count; i++) {
            float x0 = left + slot * i + slot * 0.15f;
            float x1 = left + slot * (i + 1) - slot * 0.15f - depth;
            float y = bottom - (bottom - top - depth) * data.getValue(i) / max * phase;
            if (drawVerticalGrid) {
                shapePaint.setColor(0xFFCCCCCC);
                canvas.drawLine(left + slot * i, top, left + slot * i, bottom, shapePaint);
            }
            if (drawBarShadow) {
                shapePaint.setColor(0xFFDDDDDD);
                canvas.drawRect(x0, top + depth, x1, bottom, shapePaint);
            }
            int color = data.getColor(i);
            shapePaint.setColor(color);
            canvas.drawRect(x0, y, x1, bottom, shapePaint);
            if (threeD) {
                // Top face lighter, side face darker, both slanted up to the right by depth.
                Path topFace = new Path();
                topFace.moveTo(x0, y);
                topFace.lineTo(x0 + depth, y - depth);
                topFace.lineTo(x1 + depth, y - depth);
                topFace.lineTo(x1, y);
                topFace.close();
                shapePaint.setColor(shade(color, 1.25f));
                canvas.drawPath(topFace, shapePaint);
                Path side = new Path();
                side.moveTo(x1, y);
                side.lineTo(x1 + depth, y - depth);
                side.lineTo(x1 + depth, bottom - depth);
                side.lineTo(x1, bottom);
                side.close();
                shapePaint.setColor(shade(color, 0.7f));
                canvas.drawPath(side, shapePaint);
            }
            String value = String.valueOf((int) data.getValue(i));
            float textY = drawValueAboveBar ? y - depth - 4f : y + valuePaint.getTextSize() + 2f;
            canvas.drawText(value, (x0 + x1) / 2f, textY, valuePaint);
            if (drawXLabels) {
                canvas.drawText(data.getLabel(i), (x0 + x1) / 2f - textPaint.measureText(data.getLabel(i)) / 2f,
                        bottom + textPaint.getTextSize() * 1.2f, textPaint);
            }
        }
    }

    private static int shade(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)),
                Math.min(255, (int) (Color.blue(color) * factor)));
    }
}
