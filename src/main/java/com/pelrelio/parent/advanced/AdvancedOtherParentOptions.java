/*
 * Carries one parent row as values fixed in the constructor. The avatar lookup key is the uid
 * itself, and position stays package-visible for classes in this package.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;

/**
 * One row of the other-parents list: the parent's uid and shown name, an icon, the status
 * (5 admin, 6 other) and the row's index in the full parent list.
 */
public class AdvancedOtherParentOptions {
    /**
     * The uid also serves as the image cache key, so two rows with the same uid share one cached
     * avatar.
     */
    private String uid;
    private String title;
    private String details;
    private int iconResId;
    private int status;
    /**
     * Package-private with no getter; classes in this package read it directly.
     */
    int position;

    public AdvancedOtherParentOptions(String uid, String title, String details, int iconResId, int status, int position) {
        this.uid = uid;
        this.title = title;
        this.details = details;
        this.iconResId = iconResId;
        this.status = status;
        this.position = position;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    /**
     * The ImageCache key of the parent's avatar, which is the parent's uid.
     */
    public String getIconKey() {
        return uid;
    }

    /**
     * No row carries a ready drawable, so the adapter falls back to the icon resource.
     */
    public Drawable getIcon() {
        return null;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getStatus() {
        return status;
    }
}
