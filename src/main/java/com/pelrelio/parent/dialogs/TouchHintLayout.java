/*
 * Overlay layout that points at one on-screen view at a time with a pulsing touch image. The
 * current step is countTag, an index into targets. On each draw, the step either goes to an
 * external HighlightDrawListener or, when the index has changed, is resolved to a visible
 * on-screen view by id or tag, and the touch image moves there. Placement runs on the UI thread
 * through activity. Each placement hides contentLayout and posts hideRunnable on handler.
 */
package com.pelrelio.parent.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.ImageUtils;

import java.util.ArrayList;

public class TouchHintLayout extends RelativeLayout {

    protected TouchHintLayout() {
        super(null);
    }

    public interface OverlayListener {
    }

    public interface HighlightDrawListener {
        void draw(TouchHintLayout overlayView, int countTag);
    }

    /**
     * One hint step: a view id, used when above zero, and tag values searched when the id finds no
     * view.
     */
    private class HighlightTarget {
        public int viewId;
        public ArrayList<Integer> tags;
    }

    private ImageView touchImage = null;
    private Runnable hideRunnable;
    private int countTag;
    /**
     * Index last placed by default drawing; starting at -1 makes the first valid countTag trigger
     * a placement.
     */
    private int lastIndex = -1;
    private ArrayList<HighlightTarget> targets = null;

    private FrameLayout contentLayout = null;
    private HighlightDrawListener drawListener = null;
    private Activity activity = null;
    private int touchSize;
    private Handler handler = null;

    private void startPulseAnimation(float pivotX, float pivotY) {
        // st1 grows the image from 1.0 to 1.15 and st2 shrinks it back, each over 2 s. Each one's
        // end starts the other, so the pulse loops while touchImage is set. Both pivots are
        // absolute.
        final ScaleAnimation st1 = new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f,
                Animation.ABSOLUTE, pivotX,
                Animation.ABSOLUTE, pivotY);

        final ScaleAnimation st2 = new ScaleAnimation(1.15f, 1.f, 1.15f, 1f,
                Animation.ABSOLUTE, pivotX,
                Animation.ABSOLUTE, pivotY);

        st1.setDuration(2000);
        st2.setDuration(2000);

        // Pivots are in pixels relative to the image. showTouchAt passes (sz, sz), the
        // bottom-right corner, so the pulse grows up and to the left.
        touchImage.setAnimation(st1);
        st1.start();

        st1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // st1's end is posted back to the UI thread, while st2's end restarts st1
                // directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (touchImage != null) {
                                touchImage.setAnimation(st2);
                                st2.start();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        st2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (touchImage != null) {
                        touchImage.setAnimation(st1);
                        st1.start();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static int getResourceId(Context context, String id) {
        // Looks up an id resource by name in the app's package; getIdentifier returns 0 when the
        // name is unknown.
        return context.getResources().getIdentifier(id, "id", context.getApplicationContext().getPackageName());
    }

    /**
     * Depth-first search in child order. Each child's own tag is checked before its descendants,
     * and the first view whose help_show_item tag is in tags is returned. A tag that is not an
     * Integer makes the cast throw.
     */
    public static View findTaggedView(ViewGroup parent, ArrayList<Integer> tags) {
        int cnt = parent.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View view = parent.getChildAt(i);
            Object tag = view.getTag(R.id.help_show_item);
            if (tag != null && tags.indexOf((Integer) tag) >= 0)
                return view;
            if (view instanceof ViewGroup) {
                view = findTaggedView((ViewGroup) view, tags);
                if (view != null)
                    return view;
            }
        }
        return null;
    }

    private View findVisibleTarget(HighlightTarget target) {
        View view;

        if (target.viewId > 0)
            view = activity.findViewById(target.viewId);
        else
            view = null;

        // Tags are searched only when the id yields no view. A view found by id but hidden or off
        // screen returns null without trying tags.
        if (view == null) {
            if (target.tags.size() > 0) {
                view = findTaggedView((ViewGroup)activity.findViewById(android.R.id.content), target.tags);
                if (view != null && view.getVisibility() == View.VISIBLE && isViewOnScreen(view)) {
                    return view;
                }
            }
        } else {
            if (view.getVisibility() == View.VISIBLE && isViewOnScreen(view)) {
                return view;
            }
        }

        return null;
    }

    private void setContentPadding(int value, boolean top) {
        if (top) {
            contentLayout.setPadding(0, value, 0, 0);
        }
        else {
            contentLayout.setPadding(0, 0, 0, value);
        }
    }

    /**
     * Rough check on screen coordinates, e.g. on a 1080x1920 display. A view at x = -50 with width
     * 100 passes the left test (-50 + 100 = 50). A view whose top is at y = -10 fails even if
     * mostly visible. Only the top-left corner is compared with the display size, so a view
     * starting at x = 1080 still passes.
     */
    public boolean isViewOnScreen(View view) {
        int[] location = {-1, -1};

        view.getLocationOnScreen(location);

        if (location[0] + view.getWidth() < 0)
            return false;

        if (location[1] + view.getHeight() < 0)
            return false;

        if (location[1] < 0)
            return false;

        Context context = view.getContext().getApplicationContext();

        if (view.getContext() == null)
            return false;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int widthDis = 0;
        int heightDis = 0;
        try {
            Point point = new Point();
            display.getSize(point);
            widthDis = point.x;
            heightDis = point.y;
            if (location[0] > widthDis)
                return false;
            if (location[1] > heightDis)
                return false;
        } catch (NoSuchMethodError exp) {
            return false;
        }

        return true;
    }

    /**
     * Moves the touch image to target, or removes it when target is null. Example: a 100x60 target
     * at window (200, 300) with sz 48 gives leftMargin 200 + 50 - 24 = 226 and topMargin 300 + 30
     * = 330. The image is centred horizontally, and its top edge sits at the target's vertical
     * middle.
     */
    public void showTouchAt(final View target, final float size) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (target != null) {
                            int[] location = new int[2];
                            target.getLocationInWindow(location);
                            // size is in dp; the image is a square of sz by sz pixels.
                            int sz = ImageUtils.dpToPx(size, getContext());
                            RelativeLayout.LayoutParams prs = new LayoutParams(sz, sz);
                            prs.leftMargin = (location[0] + target.getWidth() / 2) - (sz / 2);
                            prs.topMargin = (location[1] + target.getHeight() / 2);

                            // The image and its pulse are created once; later calls only move it,
                            // so the pulse is never restarted here.
                            if (touchImage == null) {
                                touchImage = new ImageView(getContext());
                                touchImage.setImageResource(R.drawable.touch);
                                addView(touchImage, prs);
                                touchImage.setAlpha(1.0f);

                                startPulseAnimation((float)sz, (float)sz);
                            }
                            else {
                                touchImage.setLayoutParams(prs);
                            }

                            contentLayout.setVisibility(View.INVISIBLE);
                            setContentPadding(0, true);
                            // Removing first leaves at most one pending hideRunnable, however many
                            // placements happen.
                            handler.removeCallbacks(hideRunnable);
                            handler.post(hideRunnable);
                        }
                        else {
                            // Clearing the image also ends the pulse loop at its next turn.
                            if (touchImage != null) {
                                removeView(touchImage);
                                touchImage = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // An out-of-range countTag draws nothing and leaves any current image in place.
            if (countTag >= 0 && countTag < targets.size()) {
                // A drawListener replaces default placement and is called on every draw, not only
                // when the index changes.
                if (drawListener != null) {
                    drawListener.draw(TouchHintLayout.this, countTag);
                }
                else {
                    // Placement posts work and changes layout, so it runs once per index change,
                    // not on every frame.
                    if (lastIndex != countTag) {
                        View target = findVisibleTarget(targets.get(countTag));
                        showTouchAt(target, touchSize);
                        lastIndex = countTag;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only stores the index. No redraw is requested, so the new step appears at the next onDraw.
     */
    public void setCountTag(int value) {
        countTag = value;
    }
}
