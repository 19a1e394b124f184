package com.pelrelio.sync;

import java.io.Serializable;

/**
 * Element of the settings categories list stored by SettingsStore.
 */
public class SyncItem implements Serializable {
    /** Category name; a filter list stores it as "#" + name. */
    public String name;
}
