/*
 * Builds one-character texts that show a drawable icon instead of text, and puts them on buttons
 * as the normal label and, for a SpanButton, the pressed label. Each getter wraps a single space
 * in a SpannableString and covers it with a centred ImageSpan. Each apply method sets the normal
 * icon, then the pressed icon, then the shared btn_graph background. A failing getter yields an
 * empty string, so the button gets a blank label instead of a crash. An exception inside an apply
 * method silently skips its remaining steps.
 */
package com.pelrelio.parent.dialogs;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.Button;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.component.SpanButton;

public class ButtonSpans {

    /**
     * Returns a span drawing z_back over one placeholder space. The ImageSpan covers index 0 to 1,
     * exactly that character, and EXCLUSIVE_EXCLUSIVE keeps it from growing if text is inserted at
     * either end. Any exception, such as a missing resource, falls through to the empty-string
     * return.
     */
    public static CharSequence getBackSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_back, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        // Fallback when span creation fails: callers get an empty label, never null.
        return "";
    }

    /**
     * Same construction as getBackSpan, with z_back_pressed for the pressed state.
     */
    public static CharSequence getBackPressedSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_back_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Span showing z_ok, built the same way as getBackSpan.
     */
    public static CharSequence getOkSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Span showing z_ok_pressed, the pressed-state counterpart of getOkSpan.
     */
    public static CharSequence getOkPressedSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Builds the same z_back span as getBackSpan; it feeds applyBackSpansVariant.
     */
    public static CharSequence getBackSpanVariant(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_back, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Builds the same z_back_pressed span as getBackPressedSpan, for applyBackSpansVariant.
     */
    public static CharSequence getBackPressedSpanVariant(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_back_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok span as getOkSpan; applyOkPressedSpans uses it as its normal label.
     */
    public static CharSequence getOkSpanVariant(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok_pressed span as getOkPressedSpan; applyOkPressedSpans uses it as its pressed
     * label.
     */
    public static CharSequence getOkPressedSpanVariant(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok span; used by applyOkSpansVariant.
     */
    public static CharSequence getOkSpanVariant2(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok_pressed span; the pressed label for applyOkSpansVariant.
     */
    public static CharSequence getOkPressedSpanVariant2(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Span showing z_trash, built like the other getters.
     */
    public static CharSequence getTrashSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_trash, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Pressed-state span showing z_trash_pressed; only applyTrashSpans uses it.
     */
    public static CharSequence getTrashPressedSpan(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_trash_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok span; used by applyOkSpansVariant2.
     */
    public static CharSequence getOkSpanVariant3(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same z_ok_pressed span; the pressed label for applyOkSpansVariant2.
     */
    public static CharSequence getOkPressedSpanVariant3(Context context) {
        try {
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.z_ok_pressed, ImageSpan.ALIGN_CENTER);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Puts the back icon on the button. setText runs first, so even a plain Button gets the normal
     * icon. The pressed icon is set only on a SpanButton, because a plain Button has no
     * pressed-text setter. If setText throws, the pressed label and the background are skipped.
     */
    public static void applyBackSpans(Context context, Button button) {
        try {
            button.setText(getBackSpan(context));
            // A plain Button keeps one label for both states.
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getBackPressedSpan(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as applyBackSpans; its Variant getters yield the same z_back and z_back_pressed
     * icons.
     */
    public static void applyBackSpansVariant(Context context, Button button) {
        try {
            button.setText(getBackSpanVariant(context));
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getBackPressedSpanVariant(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the ok icon for the normal and pressed states on btn_graph, in the same order as
     * applyBackSpans.
     */
    public static void applyOkSpans(Context context, Button button) {
        try {
            button.setText(getOkSpan(context));
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getOkPressedSpan(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Sets z_ok as the normal label and z_ok_pressed as the pressed label, the same icons
     * applyOkSpans uses; the pressed icon appears only on a SpanButton.
     */
    public static void applyOkPressedSpans(Context context, Button button) {
        try {
            button.setText(getOkSpanVariant(context));
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getOkPressedSpanVariant(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Same icons and steps as applyOkSpans, taken from the Variant2 getters.
     */
    public static void applyOkSpansVariant(Context context, Button button) {
        try {
            button.setText(getOkSpanVariant2(context));
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getOkPressedSpanVariant2(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Same icons and steps as applyOkSpans, taken from the Variant3 getters.
     */
    public static void applyOkSpansVariant2(Context context, Button button) {
        try {
            button.setText(getOkSpanVariant3(context));
            if (button instanceof SpanButton)
                ((SpanButton)button).setTextPressed(getOkPressedSpanVariant3(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }

    /**
     * Takes a SpanButton directly, so no type check is needed and the pressed trash icon is set
     * unless an earlier step throws.
     */
    public static void applyTrashSpans(Context context, SpanButton button) {
        try {
            button.setText(getTrashSpan(context));
            button.setTextPressed(getTrashPressedSpan(context));
            button.setBackgroundResource(R.drawable.btn_graph);
        } catch (Exception e) {
        }
    }
}
