package com.pelrelio.parent.geo;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Compass sites of one device, kept in SettingsStore as a JSON array through Gson.
 */
public class PlaceStore {
    private ArrayList<PlaceItem> places;

    /**
     * A missing value or a parse failure leaves an empty list.
     */
    public PlaceStore(Context context, String device) {
        try {
            places = new Gson().fromJson(SettingsStore.getInstance(context).getSiteArray(device),
                    new TypeToken<ArrayList<PlaceItem>>() {}.getType());
        } catch (Exception e) {
            places = null;
        }
        if (places == null) {
            places = new ArrayList<>();
        }
    }

    public ArrayList<PlaceItem> getPlaces() {
        return places;
    }

    public void setPlaces(ArrayList<PlaceItem> places) {
        this.places = places;
    }

    public void save(Context context, String device) {
        SettingsStore.getInstance(context).setSiteManagementArray(device, new Gson().toJson(places));
    }
}
