/*
 * An immutable row for the chat info page. The label, value and icon int are fixed by the
 * constructor and only read back through the getters.
 */
package com.pelrelio.familychat.model;

/**
 * A label/value row of the chat info page.
 */
public class InfoItem {
    private final String label;
    private final String value;
    private final int icon;

    public InfoItem(String label, String value, int icon) {
        this.label = label;
        this.value = value;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getIcon() {
        return icon;
    }
}
