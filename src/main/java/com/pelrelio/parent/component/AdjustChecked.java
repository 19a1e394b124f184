package com.pelrelio.parent.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatCheckedTextView;

/**
 * A checked text view that picks the largest whole-pixel text size, from minTextSize up to the
 * size set on it, at which the text fits inside the padded area and within the line limit.
 */
public class AdjustChecked extends AppCompatCheckedTextView {

    // Interface for scaling tests
    private interface SizeTester {
        int compareSize(int targetSize, RectF availableSpace);
    }

    // Measured dimensions of the text
    private RectF textBounds = new RectF();

    // TextView Property
    private boolean laidOut;
    private int maxLines;
    private float spacingMultiplier = 1.0f;
    private float spacingAdd = 0.0f;
    private float minTextSize = 20;
    private float maxTextSize;
    private boolean cacheEnabled = true;
    private SparseIntArray sizeCache;
    private TextPaint textPaint;
    private int availableWidth;
    private RectF availableSpace;

    public AdjustChecked(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void autoSize() {
        // Measured sizes mean nothing until onSizeChanged has run once, so every resize request
        // before first layout is ignored.
        if (!laidOut) return;
        int minSize = (int) minTextSize;
        int maxSize = (int) maxTextSize;
        // Compound padding is subtracted, so drawables beside the text, such as the check mark,
        // shrink the space the text may fill.
        int availableHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        availableSpace.right = availableWidth;
        availableSpace.bottom = availableHeight;
        // The parent's setter is used because this class's own setTextSize overrides treat the
        // value as the new upper limit and clear the cache.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchSize(minSize, maxSize, sizeTester, availableSpace));
    }

    /**
     * Binary search the maximum text size
     */
    private static int binarySearch(int min, int max, SizeTester sizeTester, RectF availableSpace) {
        // Tries sizes from min to max - 1 (max itself is never tried). compareSize returns
        // negative when the text fits, positive when it is too big and zero for an exact fit. With
        // min 20 and max 40 the first trial is (20 + 39) >>> 1 = 29.
        int lastBest = min;
        int lo = min;
        int hi = max - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.compareSize(mid, availableSpace);

            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        // make sure to return last best
        return lastBest;
    }

    /**
     * Null or empty text gives 0. Runs of whitespace count as one separator, so "a  b" gives 2,
     * but leading whitespace leaves an empty first element, so " a" also gives 2.
     */
    public static int countWords(String text) {
        if (text == null || text.isEmpty()) return 0;
        String[] words = text.split("\\s+");
        return words.length;
    }

    private int searchSize(int ini, int max, SizeTester sizeTester, RectF availableSpace) {

        if (!cacheEnabled) {
            return binarySearch(ini, max, sizeTester, availableSpace);
        }

        // The cache is keyed by the text length
        String text = getText().toString();
        int numChars = text.length();
        // Only the length is the key, so two different texts of equal length share one cached
        // size.
        int key = numChars;

        int size = sizeCache.get(key);

        // SparseIntArray returns 0 for a missing key, so a size of 0 is never served from the
        // cache.
        if (size != 0) {
            return size;
        }

        size = binarySearch(ini, max, sizeTester, availableSpace);
        sizeCache.put(key, size);

        return size;
    }

    @SuppressWarnings("deprecation")
    private void initialize() {
        // A separate paint is used so measuring trial sizes does not change the paint used to
        // draw.
        this.textPaint = new TextPaint(getPaint());
        // The size from the layout attributes becomes the upper limit of the search.
        this.maxTextSize = getTextSize();
        this.availableSpace = new RectF();
        this.sizeCache = new SparseIntArray();
        // -1 means no line limit; compareSize checks for it.
        if (maxLines == 0) {
            // no value was assigned during construction
            maxLines = -1;
        }
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        laidOut = true;
        // Cached sizes belong to the old dimensions, so they are dropped on every size change.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        // Auto size only when the dimensions changed
        if (w != oldw || h != oldh) {
            autoSize();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        autoSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored so the trial layouts in compareSize wrap with the same spacing as the view.
        this.spacingMultiplier = mult;
        this.spacingAdd = add;
    }

    /**
     * Set the number of lines and adjust the text size
     */
    @Override
    public void setLines(int mMaxLines) {
        super.setLines(mMaxLines);
        maxLines = mMaxLines;
        autoSize();
    }

    /**
     * Set the maximum number of lines and adjust the text size
     */
    @Override
    public void setMaxLines(int mMaxLines) {
        super.setMaxLines(mMaxLines);
        maxLines = mMaxLines;
        autoSize();
    }

    /**
     * Set the lower text size limit and adjust the text size
     */
    public void setMinTextSize(float mMinTextSize) {
        minTextSize = mMinTextSize;
        autoSize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        autoSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        maxLines = singleLine ? 1 : -1;
        autoSize();
    }

    /**
     * Set the text size to adjust from, which is reduced if the text doesn't fit.
     *
     * @param size The size, stored as given.
     */
    @Override
    public void setTextSize(float size) {
        maxTextSize = size;
        sizeCache.clear();
        autoSize();
    }

    /**
     * Set the text size to adjust from, in a given unit and value. See TypedValue
     *
     * @param unit	The desired dimension unit.
     * @param size	The desired size in the given units.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        // Converted to pixels because autoSize applies sizes in COMPLEX_UNIT_PX; 16 sp at a scaled
        // density of 2.0 becomes 32 px.
        maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        autoSize();
    }

    // Size tester object
    private final SizeTester sizeTester = new SizeTester() {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public int compareSize(int textSize, RectF availableSpace) {
            textPaint.setTextSize(textSize);
            String text = getText().toString();
            // A single line is measured unwrapped: its height is the font spacing and its width
            // the full advance of the text.
            boolean singleline = getMaxLines() == 1;
            if (singleline) {
                textBounds.bottom = textPaint.getFontSpacing();
                textBounds.right = textPaint.measureText(text);
            } else {
                StaticLayout layout = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);

                // Wrapping onto more lines than allowed counts as too big, whatever the height.
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }

                textBounds.bottom = layout.getHeight();

                int maxWidth = -1;

                for (int i = 0; i < layout.getLineCount(); i++) {
                    if (maxWidth < layout.getLineWidth(i)) {
                        // The widest line is the text width, truncated to whole pixels.
                        maxWidth = (int) layout.getLineWidth(i);
                    }
                }

                textBounds.right = maxWidth;
            }

            // availableSpace starts at 0,0, so the bounds are moved there before the containment
            // test.
            textBounds.offsetTo(0, 0);

            if (availableSpace.contains(textBounds)) {
                // May be too small, don't worry we will find the best match
                return -1;
            }

            // Too big
            return 1;
        }
    };

}
