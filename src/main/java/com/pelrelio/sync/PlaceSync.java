/*
 * Mirrors a child's sites, zones and compass flag. A shared NodeWatch watches the child's node
 * under the zone root, and each snapshot is copied into PlaceStore and SettingsStore before
 * listeners hear onDataChanged. savePlaces, saveZones and setCompassState each update the local
 * copy first, then write full-path maps through NodeWatch.write without logging an event. These
 * static helpers use the context set through requestPlaces, so it must have run first.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.geo.GeoItem;
import com.pelrelio.parent.geo.PlaceItem;
import com.pelrelio.parent.geo.PlaceStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Compass and safe-zone data of one child under zc/&lt;serial&gt;: "ac" compass on (1) / off (0),
 * "si/&lt;id&gt;" sites {na, la, lo, ac}, "zs/&lt;i&gt;" zones {na, la, lo, ra}. Each snapshot is stored
 * in PlaceStore, SettingsStore's compass flag and zones array, then listeners get onDataChanged.
 */
public class PlaceSync {
    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String uid) {
            // The ref is built from the root so the snapshot key is the child, which store reads
            // as uid.
            return FirebaseDatabase.getInstance().getReference().child(DatabasePaths.getZoneRoot()).child(uid);
        }

        @Override
        void store(DataSnapshot snapshot) {
            String uid = snapshot.getKey();
            PlaceStore store = new PlaceStore(appContext, uid);
            ArrayList<PlaceItem> places = new ArrayList<>();
            for (DataSnapshot child : snapshot.child("si").getChildren()) {
                int id = 0;
                try {
                    // A key that is not a number leaves the site with id 0.
                    id = Integer.parseInt(child.getKey());
                } catch (Exception e) {
                }
                places.add(new PlaceItem(SyncUtils.getStringChild(child, "na", ""),
                        Double.parseDouble(SyncUtils.getStringChild(child, "la", "0")),
                        Double.parseDouble(SyncUtils.getStringChild(child, "lo", "0")),
                        id, SyncUtils.getBooleanChild(child, "ac", false)));
            }
            store.setPlaces(places);
            store.save(appContext, uid);
            ArrayList<GeoItem> zones = new ArrayList<>();
            for (DataSnapshot child : snapshot.child("zs").getChildren()) {
                zones.add(new GeoItem("", "", Double.parseDouble(SyncUtils.getStringChild(child, "la", "0")),
                        Double.parseDouble(SyncUtils.getStringChild(child, "lo", "0")),
                        SyncUtils.getStringChild(child, "na", ""), "0",
                        Double.parseDouble(SyncUtils.getStringChild(child, "ra", "0")), 0));
            }
            SettingsStore settings = SettingsStore.getInstance(appContext);
            // setZonesArray takes no child, so the zones of the child stored last replace any kept
            // before.
            settings.setZonesArray(new Gson().toJson(zones));
            // Any "ac" other than 1, including a missing one, stores the compass as off.
            settings.setCompassActive(uid, SyncUtils.getIntChild(snapshot, "ac", 0) == 1);
        }
    };

    private static String zonePath(String uid) {
        // The trailing slash lets field keys such as "si/3" be appended directly.
        return DatabasePaths.getZoneRoot() + "/" + uid + "/";
    }

    /**
     * Watches the serial's node; another serial detaches the old one first. A listener that
     * arrives while the node is watched gets onDataChanged at once when notifyIfReady is set.
     */
    public static void requestPlaces(Context context, String uid, boolean notifyIfReady, SyncListener syncListener) {
        watch.register(context, uid, notifyIfReady, syncListener);
    }

    public static void unregister(SyncListener syncListener) {
        watch.unregister(syncListener);
    }

    /**
     * New sites (id 0) get the next free id. The list is stored locally at once; the remote write
     * sets every site and deletes the removed ones.
     */
    public static void savePlaces(String uid, ArrayList<PlaceItem> places, ArrayList<PlaceItem> removed) {
        // Counting removed ids too keeps a new site from taking an id deleted in the same write.
        // Example: kept ids 1, 0 and 4 with removed id 6 give maxId 6, so the new site becomes 7.
        int maxId = 0;
        for (PlaceItem place : places) maxId = Math.max(maxId, place.getId());
        for (PlaceItem place : removed) maxId = Math.max(maxId, place.getId());
        Map<String, Object> values = new HashMap<>();
        for (PlaceItem place : removed) {
            // Removed sites still at id 0 have no remote key to delete.
            if (place.getId() > 0) values.put(zonePath(uid) + "si/" + place.getId(), null);
        }
        for (PlaceItem place : places) {
            // The id is set on the caller's own object. Sites are put after the deletions, so an
            // id that is both kept and removed ends up written, not deleted.
            if (place.getId() == 0) place.setId(++maxId);
            Map<String, Object> site = new HashMap<>();
            site.put("na", place.getName());
            site.put("la", place.getLatitude());
            site.put("lo", place.getLongitude());
            site.put("ac", place.isActive());
            values.put(zonePath(uid) + "si/" + place.getId(), site);
        }
        PlaceStore store = new PlaceStore(watch.appContext, uid);
        store.setPlaces(places);
        store.save(watch.appContext, uid);
        watch.write(uid, 0, values, null);
    }

    /**
     * Zones are written as a whole list, replacing the ones stored before.
     */
    public static void saveZones(String uid, ArrayList<GeoItem> zones) {
        ArrayList<Object> list = new ArrayList<>();
        for (GeoItem zone : zones) {
            Map<String, Object> item = new HashMap<>();
            item.put("na", zone.getDescription());
            item.put("la", zone.getLatitude());
            item.put("lo", zone.getLongitude());
            item.put("ra", zone.getRadius());
            list.add(item);
        }
        // The zones are stored locally before the write, in the same JSON form that store uses.
        SettingsStore.getInstance(watch.appContext).setZonesArray(new Gson().toJson(zones));
        Map<String, Object> values = new HashMap<>();
        // An empty list sends null, which deletes the zs node; otherwise the list indices become
        // the keys 0, 1, 2 and so on.
        values.put(zonePath(uid) + "zs", list.isEmpty() ? null : list);
        watch.write(uid, 0, values, null);
    }

    /**
     * 1 turns the compass on, 0 off. The flag is stored at once and listeners get onDataChanged,
     * because the screens redraw the state there.
     */
    public static void setCompassState(String uid, int state) {
        SettingsStore.getInstance(watch.appContext).setCompassActive(uid, state == 1);
        // Listeners hear onDataChanged before the write starts, then onSyncStarted and
        // onSyncFinished from write.
        watch.notifyListeners(NodeWatch.DATA);
        Map<String, Object> values = new HashMap<>();
        // The raw state is written, so a value other than 0 or 1 is stored locally as off but sent
        // as given.
        values.put(zonePath(uid) + "ac", state);
        watch.write(uid, 0, values, null);
    }
}
