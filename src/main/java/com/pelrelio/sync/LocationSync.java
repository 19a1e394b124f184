/*
 * Mirrors a child's reported positions and follow-me flag. A shared NodeWatch watches
 * DatabasePaths.poRef, and each snapshot turns every complete "lc" entry into a GeoItem saved
 * through GeoItemStore, then stores the flag as geocheck. setFollowMe updates the local flag
 * before writing it.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.geo.GeoItem;
import com.pelrelio.parent.geo.GeoItemStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Positions one child's phone reports under po/&lt;serial&gt;/lc/&lt;yyyyMMddHHmmss UTC&gt; {la, lo, ad},
 * stored locally through GeoItemStore, and the follow-me flag po/&lt;serial&gt;/fm (1 on, 0 off),
 * kept in SettingsStore as geocheck 7 (on) / 8 (off).
 */
public class LocationSync {
    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String uid) {
            return DatabasePaths.poRef(uid);
        }

        @Override
        void store(DataSnapshot snapshot) {
            String uid = snapshot.getKey();
            // Keys are read as UTC; local uses the default time zone, so the shown name is in the
            // phone's own time.
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat local = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            GeoItemStore store = new GeoItemStore(appContext, uid, false);
            for (DataSnapshot child : snapshot.child("lc").getChildren()) {
                // Entries without both coordinates are skipped.
                if (!child.hasChild("la") || !child.hasChild("lo")) continue;
                String key = child.getKey();
                String name = key;
                // A key that doesn't parse keeps the raw key as its name.
                try {
                    name = local.format(utc.parse(key));
                } catch (Exception e) {
                }
                // A non-numeric la or lo throws out of store, so nothing from that snapshot is
                // saved or flagged, though listeners still get onDataChanged.
                double lat = Double.parseDouble(SyncUtils.getStringChild(child, "la", "0"));
                double lng = Double.parseDouble(SyncUtils.getStringChild(child, "lo", "0"));
                // The key goes in city, the sort key: newest first when sorted descending.
                store.add(new GeoItem(name, SyncUtils.getStringChild(child, "ad", ""), lat, lng, "0", key, 0, 0));
            }
            store.save();
            SettingsStore.getInstance(appContext).setGeoCheck(uid, SyncUtils.getIntChild(snapshot, "fm", 0) == 1 ? 7 : 8);
        }
    };

    /**
     * Watches the serial's node; another serial detaches the old one first. A listener that
     * arrives while the node is watched gets onDataChanged at once when notifyIfReady is set.
     */
    public static void requestSync(Context context, String uid, boolean notifyIfReady, SyncListener syncListener) {
        watch.register(context, uid, notifyIfReady, syncListener);
    }

    public static void cancelSync(SyncListener syncListener) {
        watch.unregister(syncListener);
    }

    /**
     * Removes the stored positions remotely; the follow-me flag stays.
     */
    public static void clearLocations(String uid) {
        // This goes straight to the database, so listeners hear no onSyncStarted or onSyncFinished
        // for it.
        DatabasePaths.poRef(uid).child("lc").removeValue();
    }

    /**
     * Turns follow-me on or off on the child's phone. Listeners get onSyncStarted, then
     * onSyncFinished when the write ends.
     */
    public static void setFollowMe(String uid, boolean on) {
        // The flag is stored before the write so screens read the new state at once. appContext is
        // set only through requestSync, so one call must have run first; logEvent 0 means no
        // change event.
        SettingsStore.getInstance(watch.appContext).setGeoCheck(uid, on ? 7 : 8);
        Map<String, Object> values = new HashMap<>();
        values.put(DatabasePaths.poPath(uid) + "fm", on ? 1 : 0);
        watch.write(uid, 0, values, null);
    }
}
