/*
 * Loads the device's location list from settings once, in the constructor. Callers change it in
 * memory through getItems and add, and save writes the whole list back.
 */
package com.pelrelio.parent.geo;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Stored locations of one device, kept in SettingsStore as a JSON array through Gson. With load
 * false the store starts empty, for a rebuild that replaces the stored list on save.
 */
public class GeoItemStore {
    private ArrayList<GeoItem> items;
    private final Context context;
    private final String device;

    public GeoItemStore(Context context, String device, boolean load) {
        this.context = context;
        this.device = device;
        if (load) {
            try {
                // Gson returns null for a missing array and throws on malformed JSON; both cases
                // end as an empty list below.
                items = new Gson().fromJson(SettingsStore.getInstance(context).getGeoArray(device),
                        new TypeToken<ArrayList<GeoItem>>() {}.getType());
            } catch (Exception e) {
                items = null;
            }
        }
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    /**
     * Returns the live list, so changes made through it are written by the next save.
     */
    public ArrayList<GeoItem> getItems() {
        return items;
    }

    public void add(GeoItem item) {
        items.add(item);
    }

    public void save() {
        // Overwrites the stored array with the whole list, so a store built with load false
        // replaces every saved location.
        SettingsStore.getInstance(context).setGeoArray(device, new Gson().toJson(items));
    }
}
