/*
 * Loads one device's app list from SettingsStore as a Gson JSON array and keeps it in memory for
 * lookup, adding, updating and saving. Lookups compare display names without regard to case and
 * return the first match. Apps whose display name is in DurationOptions.cameraPackages count as
 * protected; they go into a separate name=flag string and limit the move dialog's disable option.
 * save sorts the list and writes it back as JSON.
 */
package com.pelrelio.parent.apps;

import android.content.Context;

import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.calls.DataCall;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;

public class AppItemStore {

    private ArrayList<AppItem> items = new ArrayList<AppItem>();
    private ArrayList<AppItem> removedItems = new ArrayList<>();
    private Context context = null;

    /**
     * A missing, empty or unparsable array leaves an empty list, so items is never null after
     * construction.
     */
    public AppItemStore(Context ctxt, String device) {
        try {
            context = ctxt;
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String arrayStr = SettingsStore.getInstance(ctxt).getAllAppsArray(device);
            items = gson.fromJson(arrayStr, new TypeToken<ArrayList<AppItem>>() {}.getType());
            if (items == null) {
                items = new ArrayList<>();
            }
        } catch(Exception e) {
            items = new ArrayList<>();
        }
    }

    /**
     * Turns dots into underscores, so "com.x.app" becomes "com_x_app"; the fragment's indexOfItem
     * reverses this when matching.
     */
    public static String toStorageKey(String elem) {
        return elem.replace(".", "_");
    }

    /**
     * Case-insensitive match of the display name against DurationOptions.cameraPackages.
     */
    public static boolean isProtectedItem(AppItem item) {
        for (int i=0; i < DurationOptions.cameraPackages.length; i++) {
            if (item.getDisplayName().equalsIgnoreCase(DurationOptions.cameraPackages[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isProtectedItem on a bare name, for callers such as AppMoveDialog that hold
     * only names.
     */
    public static boolean isProtectedPackage(String element) {
        for (int i=0; i < DurationOptions.cameraPackages.length; i++) {
            if (element.equalsIgnoreCase(DurationOptions.cameraPackages[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean addOrUpdate(String nombrePaquete, String nombreApp,
                            String flags, String categorias,
                            boolean enabled) {
        boolean updated = false;
        // Matches the second argument, not the first, against each display name.
        int index = indexOfPackage(nombreApp);
        if (index < 0) {
            items.add(new AppItem(nombrePaquete, nombreApp, 0, 6, flags, categorias, true, enabled));
            updated = true;
        } else {
            // True for a new entry, otherwise whatever updateFrom reports.
            updated = items.get(index).updateFrom(nombrePaquete, nombreApp, flags, categorias, enabled);
        }
        return updated;
    }

    public void clear() {
        items.clear();
        removedItems.clear();
    }

    /**
     * Skips names that DurationOptions.isKnownInstaller reports; the result is a new list holding
     * the store's own item objects, and an exception returns the items gathered so far.
     */
    public ArrayList<AppItem> getVisibleItems() {
        ArrayList<AppItem> visibleItems = new ArrayList<AppItem>();
        try {
            for (final AppItem item: items) {
                if (! DurationOptions.isKnownInstaller(item.getDisplayName())) {
                    visibleItems.add(item);
                }
            }
        } catch (Exception e) {}

        return visibleItems;
    }

    /**
     * Example: protected items A with flags and B without give "A=1;B=0"; no protected items, or
     * any exception, give the empty string.
     */
    public String toPreferenceString() {
        try {
            String prefs = "";
            for (AppItem item: items) {
                if (isProtectedItem(item)) {
                    if (!prefs.equals("")) {
                        prefs += ";";
                    }
                    prefs += item.getDisplayName() + "=" + (item.hasFlags() ? "1" : "0");
                }
            }
            return prefs;
        } catch(Exception e) {
            return "";
        }
    }

    public Context getContext() {
        return context;
    }

    public AppItem findItem(String packageName) {
        for (int pos = 0; pos < items.size(); pos++ ) {
            try {
                if (items.get(pos).getDisplayName().equalsIgnoreCase(packageName)) {
                    return items.get(pos);
                }
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Per-item exceptions are skipped so one bad entry does not stop the search; returns -1 when
     * nothing matches.
     */
    public int indexOfPackage(String packageName) {
        try {
            for (int pos = 0; pos < items.size(); pos++) {
                try {
                    if (items.get(pos).getDisplayName().equalsIgnoreCase(packageName)) {
                        return pos;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Any failure is swallowed, so the caller is not told when a save fails.
     */
    public void save(Context c, String device) {
        try {
            SettingsStore settings = SettingsStore.getInstance(c);
            // Sorting reorders items in place, so indexes that indexOfPackage returned before save
            // no longer hold afterwards.
            Collections.sort(items);
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String arrayStr = gson.toJson(items);
            settings.setAllAppsArray(device, "");
            settings.setAllAppsArray(device, arrayStr);
            settings.setStartAllApps(7);
            ArrayList<DataCall> data = new ArrayList<>();
            data.add(new DataCall("", "", "", "", 0, "", 0, 2));
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
            settings.updateAdapter(data);
        } catch (Exception e) {}
    }

}
