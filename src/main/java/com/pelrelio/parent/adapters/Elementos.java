/*
 * A mutable entry shared by many adapters. Besides the label, icon resource and state, a few
 * public ints carry values specific to one screen, and enabled defaults to true. The many getters
 * are aliases of the same private fields. A setter under one name therefore changes what every
 * alias returns.
 */
package com.pelrelio.parent.adapters;

import android.graphics.drawable.Drawable;

/**
 * One row or tile of the menus and option lists: a label, an icon resource id and a state.
 * The state drives how the adapters draw it: 10/9 selected or not, 6/5 unchecked or checked box,
 * 4/3 closed or open lock, 1/0 on or off, 2 a plain menu entry and 11 an unavailable entry.
 * The screens read the same three values under several names.
 */
public class Elementos {

    private String text;
    private int iconId;
    private int state;
    private boolean enabled = true;
    private int alternateIcon;

    /** Option code of a planner mode tile (PlannerModeDialog). */
    public int code;
    /** Value reported when the entry is chosen (AppMoveDialog, ActivityInternetFilter). */
    public int value;
    /** Option id of a listen-to-me tile (ListentomeActivity). */
    public int id;
    /** Group type of a mode-of-use entry (ModeOfUseActivity). */
    public int type;
    /** Thumbnail drawable of a geo menu row. */
    public int thumb;
    /** Non-zero when the entry is shown active while its state is 0 (ConfigAdapter). */
    public int inverted;

    public Elementos(String text, int iconId, int state) {
        this.text = text;
        this.iconId = iconId;
        this.state = state;
    }

    /** The fourth value is the entry's id, which is also the value it reports. */
    public Elementos(String text, int iconId, int state, int id) {
        // Chains through the three-value constructor, then gives both id and value the fourth
        // argument.
        this(text, iconId, state);
        this.id = id;
        this.value = id;
    }

    public Elementos(String text, int iconId, int state, boolean enabled) {
        this(text, iconId, state);
        this.enabled = enabled;
    }

    public Elementos(String text, int iconId, int state, int type, boolean enabled) {
        // Chains through the enabled constructor, so both enabled and type end up set.
        this(text, iconId, state, enabled);
        this.type = type;
    }

    // Label

    public String getText() {
        return text;
    }

    public String getTitle() {
        return text;
    }

    public String getLabel() {
        return text;
    }

    public String getNombre() {
        return text;
    }

    public String getName() {
        return text;
    }

    // Icon resource id

    public int getIconId() {
        return iconId;
    }

    public int getIconResId() {
        return iconId;
    }

    public int getIconRes() {
        return iconId;
    }

    public int getImageId() {
        return iconId;
    }

    public int getImage() {
        return iconId;
    }

    public int getLogo() {
        return iconId;
    }

    /**
     * Changes the resource that every icon getter returns.
     */
    public void setImage(int iconId) {
        this.iconId = iconId;
    }

    public void setAlternateIcon(int alternateIcon) {
        this.alternateIcon = alternateIcon;
    }

    /**
     * A ready drawable that replaces the icon resource; no entry carries one, so the rows always
     * draw the resource id.
     */
    public Drawable getIcon() {
        return null;
    }

    public Drawable getDrawable() {
        return getIcon();
    }

    // State

    public int getState() {
        return state;
    }

    /**
     * setState, setStatus, setEstado and setType all write this one field.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return state;
    }

    public void setStatus(int state) {
        this.state = state;
    }

    public int getEstado() {
        return state;
    }

    public void setEstado(int state) {
        this.state = state;
    }

    /**
     * Works on the state, not on the public type field set by the five-value constructor.
     */
    public int getType() {
        return state;
    }

    public void setType(int state) {
        this.state = state;
    }

    public int getSelected() {
        return state;
    }

    /**
     * Returns the state, not the public id field.
     */
    public int getId() {
        return state;
    }

    // Enabled

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The only setter for enabled; isEnabled reads it back.
     */
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }
}
