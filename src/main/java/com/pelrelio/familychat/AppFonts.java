/*
 * Holds the intent extra keys that the chat screens share and loads the barlow_regular font
 * resource for their text. Both are static, so the class is never instantiated.
 */
package com.pelrelio.familychat;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;

/**
 * The chat's font and the intent extra names of its screens.
 */
public class AppFonts {
    public static final String EXTRA_ROOM_ID = "roomid";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_ACTION = "action";

    public static Typeface getTypeface(Context context) {
        return ResourcesCompat.getFont(context, R.font.barlow_regular);
    }
}
