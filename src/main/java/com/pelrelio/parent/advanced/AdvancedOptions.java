/*
 * Holds the fields of one advanced-option row. Every value is set once in the constructor and
 * afterwards only read.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;

/**
 * One row of the child's advanced options list: title, icon, status (picks the check mark in
 * OptionsAdapter) and the action code AdvancedChildActivity runs when it is tapped.
 */
public class AdvancedOptions {
    private String title;
    private int iconRes;
    private int status;
    /**
     * Package-private with no getter, so only classes in this package can read the action code.
     */
    int code;

    public AdvancedOptions(String title, int iconRes, int status, int code) {
        this.title = title;
        this.iconRes = iconRes;
        this.status = status;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * No row carries a ready drawable, so the adapter always shows the icon resource.
     */
    public Drawable getIconDrawable() {
        return null;
    }

    public int getStatus() {
        return status;
    }
}
