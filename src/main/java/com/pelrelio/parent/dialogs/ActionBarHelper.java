/*
 * Static helpers that build the app's top bar as a custom action bar view, tint icons, convert dp
 * to pixels, set the bar's elevation and show one shared snackbar. The setupTopBar methods put a
 * title and an info TextView side by side in a container with fixed ids and return the info view,
 * which callers then fill through setStatusText. adjustActionBar later finds those views by their
 * ids, so it only has an effect after one of those setup methods has run. Each setup path ends by
 * applying the optional topbar_elevation dimension, and the snackbar state lives in two static
 * fields shared by all activities.
 */
package com.pelrelio.parent.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.DurationOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public class ActionBarHelper {
    /**
     * Callbacks for taps on the title and info views built by setupTopBar and setupTopBarWithInfo;
     * a null listener is allowed there, and then taps do nothing.
     */
    public interface ActionBarListener {
        void onTitleClick();
        void onInfoClick();
    }
    /**
     * The one snackbar reused across calls to showSnackbar; it is cleared by its own dismiss
     * callback, or when a call comes from a different context.
     */
    private static Snackbar snackbar;
    /**
     * Set in the onShown callback and reset together with the snackbar field.
     */
    private static boolean snackbarShown;

    public static TouchHintLayout showHelp(Activity activity, int parentId, int helpArrayId, TouchHintLayout.OverlayListener listener) {
        return null;
    }


    /**
     * Converts dp to pixels with the context's display metrics and truncates toward zero: 5 dp at
     * density 2.0 gives 10, and 1.5 dp at density 1.5 gives 2.25, which becomes 2.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Drawable toGrayscale(Drawable drawable) {
        // A new drawable is made from the constant state and mutated, so the color filter below
        // stays on this copy and does not change other drawables loaded from the same resource.
        Drawable mutableDrawable = drawable.getConstantState().newDrawable().mutate();
        ColorMatrix colorMatrix = new ColorMatrix();
        // No hay saturación de color (lo que dará un efecto de escala de grises)
        colorMatrix.setSaturation(0);
        ColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        mutableDrawable.setColorFilter(filter);
        return mutableDrawable;
    }

    /**
     * Replaces the action bar's content with a single-line title TextView and a tinted back arrow,
     * and returns the title view; it returns null if any step throws, for example when the
     * activity has no support action bar.
     */
    public static TextView setupTitleBar(AppCompatActivity activity, String title) {
        try {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            final ActionBar actionBar = activity.getSupportActionBar();
            ActionBar.LayoutParams tituloLayoutParams;

            //titulo
            final TextView txtViewTitle = new TextView(activity);
            tituloLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            txtViewTitle.setLayoutParams(tituloLayoutParams);
            txtViewTitle.setText(title);
            txtViewTitle.setTextColor(activity.getResources().getColor(R.color.deviceBarSelectedAndConnected));
            txtViewTitle.setGravity(Gravity.LEFT);
            // The 30 dp right margin uses the system display density, so at density 3.0 it is 90
            // pixels.
            tituloLayoutParams.rightMargin = (int)(30 * Resources.getSystem().getDisplayMetrics().density);
            txtViewTitle.setLayoutParams(tituloLayoutParams);
            txtViewTitle.setTextSize(22);
            txtViewTitle.setMaxLines(1);
            txtViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtViewTitle.setTypeface(DurationOptions.loadAppFont(activity));

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


            actionBar.setCustomView(txtViewTitle);


            // setDisplayOptions above replaced every display flag and cleared the home-as-up flag
            // set at the start, so it is set again here after the custom view is in place.
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable d = activity.getResources().getDrawable(R.drawable.ic_back2);
            // SRC_ATOP gives the arrow's opaque pixels the accent color and leaves its transparent
            // areas clear.
            d.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(d);

            adjustTopBarElevation(activity);
            return txtViewTitle;
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     * Builds a custom bar from a horizontal container that holds the title and an info view,
     * installs the given toolbar first when one is passed, and returns the info view; it returns
     * null if anything throws, such as when no toolbar is passed and the activity has no action
     * bar.
     */
    public static TextView setupTopBar(Toolbar mToolbar, AppCompatActivity activity, String title, final ActionBarListener listener) {
        try {
            if (mToolbar!=null) {
                // The toolbar has to be installed before getSupportActionBar is called below, or
                // that call returns the activity's previous bar.
                activity.setSupportActionBar(mToolbar);
                mToolbar.setLayoutMode(ViewGroup.LAYOUT_MODE_CLIP_BOUNDS);
                // The empty title keeps the toolbar's own title text from showing beside the
                // custom title.
                mToolbar.setTitle("");
            }

            final ActionBar actionBar = activity.getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            //crear el contenedor de vistas
            final LinearLayout contenedor = new LinearLayout(activity);
            // The ids on the container, the title and the info view are what adjustActionBar uses
            // to find these views again.
            contenedor.setId(R.id.bar_top_container);
            final LinearLayout.LayoutParams contenedorLayoutParams = new LinearLayout.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, 3.0f);

            contenedor.setPadding(0, 0, 0, 0);
            contenedor.setLayoutParams(contenedorLayoutParams);

            //crear el textview del titulo
            final TextView txtViewTitle = new TextView(activity);
            // The title only wraps its content while the info view below fills MATCH_PARENT, so in
            // the horizontal container the info view takes whatever width the title leaves and
            // right-aligns its text there.
            final ActionBar.LayoutParams tituloLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            tituloLayoutParams.rightMargin = (int)(5 * Resources.getSystem().getDisplayMetrics().density);
            txtViewTitle.setId(R.id.bar_top_title);
            txtViewTitle.setLayoutParams(tituloLayoutParams);
            txtViewTitle.setText(title);
            txtViewTitle.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            txtViewTitle.setGravity(Gravity.LEFT);
            txtViewTitle.setTextSize(22);
            txtViewTitle.setMaxLines(1);
            txtViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtViewTitle.setTypeface(DurationOptions.loadAppFont(activity));

            // This again replaces every display flag; the home-as-up flag is set once more just
            // below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            contenedor.addView(txtViewTitle);
            //---crear el icono
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable d = activity.getResources().getDrawable(R.drawable.ic_back2);
            d.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(d);

            //crear el textview con el infoview
            final TextView txtViewInfo = new TextView(activity);
            txtViewInfo.setId(R.id.bar_top_infoview);
            txtViewInfo.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            txtViewInfo.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            txtViewInfo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            txtViewInfo.setTextSize(16);
            txtViewInfo.setMaxLines(1);
            txtViewInfo.setEllipsize(TextUtils.TruncateAt.END);
            txtViewInfo.setTypeface(ResourcesCompat.getFont(activity, R.font.barlow_regular));
            // The 5 dp right padding keeps the info text off the bar's right edge; adjustActionBar
            // applies the same value again.
            txtViewInfo.setPadding(0, 0, dpToPx(5, activity), 0);
            txtViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null)
                        listener.onInfoClick();
                }
            });
            contenedor.addView(txtViewInfo);

            actionBar.setCustomView(contenedor);

            if (mToolbar!=null) {
                // Zero content insets let the custom container start at the toolbar's edge and
                // directly after the navigation icon, instead of at the default inset.
                mToolbar.setContentInsetsAbsolute(0, 0);
                mToolbar.setContentInsetStartWithNavigation(0);
            }

            txtViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener!=null)
                            listener.onTitleClick();
                    }catch(Exception ex) {
                    }
                }
            });

            adjustTopBarElevation(activity);
            // Callers pass this info view to setStatusText.
            return txtViewInfo;
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     * Builds the same bar as setupTopBar; the one difference is that the info view's click handler
     * also swallows exceptions thrown by onInfoClick.
     */
    public static TextView setupTopBarWithInfo(Toolbar mToolbar, AppCompatActivity activity, String title, final ActionBarListener listener) {
        try {
            if (mToolbar!=null) {
                activity.setSupportActionBar(mToolbar);
                mToolbar.setLayoutMode(ViewGroup.LAYOUT_MODE_CLIP_BOUNDS);
                mToolbar.setTitle("");
            }

            final ActionBar actionBar = activity.getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            //crear el contenedor de vistas
            final LinearLayout contenedor = new LinearLayout(activity);
            contenedor.setId(R.id.bar_top_container);
            final LinearLayout.LayoutParams contenedorLayoutParams = new LinearLayout.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, 3.0f);

            contenedor.setPadding(0, 0, 0, 0);
            contenedor.setLayoutParams(contenedorLayoutParams);

            //crear el textview del titulo
            final TextView txtViewTitle = new TextView(activity);
            final ActionBar.LayoutParams tituloLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            tituloLayoutParams.rightMargin = (int)(5 * Resources.getSystem().getDisplayMetrics().density);
            txtViewTitle.setId(R.id.bar_top_title);
            txtViewTitle.setLayoutParams(tituloLayoutParams);
            txtViewTitle.setText(title);
            txtViewTitle.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            txtViewTitle.setGravity(Gravity.LEFT);
            txtViewTitle.setTextSize(22);
            txtViewTitle.setMaxLines(1);
            txtViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtViewTitle.setTypeface(DurationOptions.loadAppFont(activity));

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            contenedor.addView(txtViewTitle);
            //---crear el icono
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable d = activity.getResources().getDrawable(R.drawable.ic_back2);
            d.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(d);

            //crear el textview con el infoview
            final TextView txtViewInfo = new TextView(activity);
            txtViewInfo.setId(R.id.bar_top_infoview);
            txtViewInfo.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            txtViewInfo.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            txtViewInfo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            txtViewInfo.setTextSize(16);
            txtViewInfo.setMaxLines(1);
            txtViewInfo.setEllipsize(TextUtils.TruncateAt.END);
            txtViewInfo.setTypeface(ResourcesCompat.getFont(activity, R.font.barlow_regular));
            txtViewInfo.setPadding(0, 0, dpToPx(5, activity), 0);
            txtViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener!=null)
                            listener.onInfoClick();
                    }catch(Exception ex) {
                    }
                }
            });
            contenedor.addView(txtViewInfo);

            actionBar.setCustomView(contenedor);

            if (mToolbar!=null) {
                mToolbar.setContentInsetsAbsolute(0, 0);
                mToolbar.setContentInsetStartWithNavigation(0);
            }

            txtViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener!=null)
                            listener.onTitleClick();
                    }catch(Exception ex) {
                    }
                }
            });


            adjustTopBarElevation(activity);
            return txtViewInfo;
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     * Stretches the custom bar view to full width with left gravity, resets the toolbar's margins
     * and insets and restores the info view's padding. It expects the views made by setupTopBar or
     * setupTopBarWithInfo; a missing view throws inside the try, and the remaining steps are then
     * skipped without notice.
     */
    public static void adjustActionBar(AppCompatActivity activity) {
        try {
            final ActionBar actionBar = activity.getSupportActionBar();
            View v = actionBar.getCustomView();

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = ActionBar.LayoutParams.MATCH_PARENT;
            // Gravity can only be set when the custom view carries Toolbar layout params.
            if (lp instanceof Toolbar.LayoutParams) {
                ((Toolbar.LayoutParams)lp).gravity = Gravity.LEFT;
            }
            v.setLayoutParams(lp);
            Toolbar.LayoutParams lp2 = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
            // findViewById also matches the view it is called on, so this finds the container when
            // it is itself the custom view.
            LinearLayout containerLayout = (LinearLayout)v.findViewById(R.id.bar_top_container);
            containerLayout.setLayoutParams(lp2);

            Toolbar mToolbar = (Toolbar)activity.findViewById(R.id.action_bar);
            // These toolbar changes are made only when a Toolbar with this id exists in the
            // activity.
            if (mToolbar!=null) {
                FrameLayout.LayoutParams logoLayoutParams = new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                mToolbar.setTitleMargin(0, 0, 0, 0);
                mToolbar.setLayoutParams(logoLayoutParams);
                mToolbar.setContentInsetsAbsolute(0, 0);
                mToolbar.setContentInsetStartWithNavigation(0);
            }
            TextView txtViewInfo = (TextView)activity.findViewById(R.id.bar_top_infoview);
            txtViewInfo.setPadding(0, 0, dpToPx(5, activity), 0);
        }catch(Exception ex) {
        }
    }


    private static void adjustTopBarElevation(AppCompatActivity activity) {
        // The dimension is looked up by name at run time, so the resource is optional;
        // getIdentifier returns 0 when it is absent, and then no elevation is set.
        int identifier = activity.getResources().getIdentifier("topbar_elevation", "dimen", activity.getPackageName());
        if (identifier!=0)
            setActionBarElevation(activity, dpToPx(activity.getResources().getDimension(identifier), activity.getApplicationContext()));
    }

    /**
     * Converts the value to pixels first, so 4 dp at density 2.0 becomes 8; nothing happens when
     * the activity has no action_bar_container view.
     */
    public static void setActionBarElevationDp(AppCompatActivity activity, float value_dp) {
        View viewElevate = activity.findViewById(R.id.action_bar_container);
        if (viewElevate!=null) {
            int value_px = dpToPx(value_dp, activity.getApplicationContext());
            viewElevate.setElevation(value_px);
        }
    }

    /**
     * Same as setActionBarElevationDp, but takes a value already in pixels.
     */
    public static void setActionBarElevation(AppCompatActivity activity, int value_px) {
        View viewElevate = activity.findViewById(R.id.action_bar_container);
        if (viewElevate!=null) {
            viewElevate.setElevation(value_px);
        }
    }

    /**
     * Both branches build the same text and differ only in the icon's tint color; the text color
     * is the accent color in either case. If anything throws, the view is left unchanged.
     */
    public static void setStatusText(AppCompatActivity activity, TextView txtView, String text, boolean connected) {
        try {
            int color;
            SpannableStringBuilder ssb;
            if (connected) {
                int tint = activity.getResources().getColor(R.color.deviceBarSelectedAndConnected);
                color = activity.getResources().getColor(R.color.colorAccent);
                Drawable img = DrawableCompat.wrap(activity.getDrawable(R.drawable.ic_swipe_indicator2_white_18dp));
                // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
                // size; with empty bounds the icon would take no room.
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                DrawableCompat.setTint(img, tint);
                DrawableCompat.setTintMode(img, PorterDuff.Mode.SRC_ATOP);
                ImageSpan imgSpan = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
                ssb = new SpannableStringBuilder();
                // One space is the placeholder that the span covers: for the text "Online" the
                // result is " Online", with the icon over index 0 to 1 and the text after it.
                ssb.append(" ");
                ssb.setSpan(imgSpan, ssb.length() - 1, ssb.length(), 0);
                ssb.append(text);
            } else {
                int tint = activity.getResources().getColor(R.color.deviceBarSelectedAndDisconnected);
                color = activity.getResources().getColor(R.color.colorAccent);
                Drawable img = DrawableCompat.wrap(activity.getDrawable(R.drawable.ic_swipe_indicator2_white_18dp));
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                DrawableCompat.setTint(img, tint);
                DrawableCompat.setTintMode(img, PorterDuff.Mode.SRC_ATOP);
                ImageSpan imgSpan = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
                ssb = new SpannableStringBuilder();
                ssb.append(" ");
                ssb.setSpan(imgSpan, ssb.length() - 1, ssb.length(), 0);
                ssb.append(text);
            }
            txtView.setTextColor(color);
            txtView.setText(ssb);
        }catch(Exception ex) {
        }
    }

    public static void showSnackbar(Activity activity, String text) {
        try {
            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // A snackbar made for another activity is attached to that activity's views, so it is
            // dismissed and a new one is built for the current content view.
            if (snackbar!=null && snackbar.getContext()!=view.getContext()) {
                snackbar.dismiss();
                snackbar = null;
                snackbarShown = false;
            }
            // A snackbar that is still alive is reused: only its text and duration change, and
            // show is not called again.
            if (snackbar!=null) {
                if (snackbarShown) {
                    snackbar.setText(text);
                }else {
                    snackbar.setText(text);
                }
                snackbar.setDuration(BaseTransientBottomBar.LENGTH_LONG);
            }

            if (snackbar == null) {
                snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar snackbar) {
                        try {
                            snackbarShown = true;
                        }catch(Exception ex) {
                        }
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        try {
                            // The shared field is cleared only when the dismissed snackbar is the
                            // current one, so a late dismissal of an older snackbar cannot drop a
                            // newer one.
                            if (ActionBarHelper.snackbar == snackbar) {
                                ActionBarHelper.snackbar = null;
                                snackbarShown = false;
                            }
                        }catch(Exception ex) {
                        }
                    }
                });

                final View snackbarView = snackbar.getView();

                // Colors are applied only when a snackbar is created; a reused snackbar keeps
                // them.
                snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                TextView textView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            }
        }catch(Exception ex) {}
    }
}
