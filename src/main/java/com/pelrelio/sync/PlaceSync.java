package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.geo.GeoItem;
import com.pelrelio.parent.geo.PlaceItem;
import com.pelrelio.parent.geo.PlaceStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Compass and safe-zone data of one child under zc/&lt;serial&gt;: "ac" compass on (1) / off (0),
 * "si/&lt;id&gt;" sites {na, la, lo, ac}, "zs/&lt;i&gt;" zones {na, la, lo, ra}. Each snapshot is stored
 * in PlaceStore, SettingsStore's compass flag and zones array, then listeners get onDataChanged.
 */
public class PlaceSync {
    private static Context appContext;
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static DatabaseReference ref = null;
    private static String currentUid = "";
    private static ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            notifyCancelled();
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String uid = snapshot.getKey();
                PlaceStore store = new PlaceStore(appContext, uid);
                ArrayList<PlaceItem> places = new ArrayList<>();
                for (DataSnapshot child : snapshot.child("si").getChildren()) {
                    int id = 0;
                    try {
                        id = Integer.parseInt(child.getKey());
                    } catch (Exception e) {
                    }
                    places.add(new PlaceItem(SyncUtils.getStringChild(child, "na", ""),
                            Double.parseDouble(SyncUtils.getStringChild(child, "la", "0")),
                            Double.parseDouble(SyncUtils.getStringChild(child, "lo", "0")),
                            id, SyncUtils.getBooleanValue(child, "ac", false)));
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
                settings.setZonesArray(new Gson().toJson(zones));
                settings.setCompassActive(uid, SyncUtils.getIntChild(snapshot, "ac", 0) == 1);
            } catch (Exception e) {
            }
            notifyDataChanged();
        }
    };

    private static DatabaseReference zoneRef(String uid) {
        return FirebaseDatabase.getInstance().getReference().child(DatabasePaths.getZoneRoot()).child(uid);
    }

    private static String zonePath(String uid) {
        return DatabasePaths.getZoneRoot() + "/" + uid + "/";
    }

    private static void notifyDataChanged() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onDataChanged();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyStarted() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncStarted();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyFinished() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncFinished();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncCancelled();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Watches the serial's node; another serial detaches the old one first. A listener that
     * arrives while the node is watched gets onDataChanged at once when notifyIfReady is set.
     */
    public static void requestPlaces(Context context, String uid, boolean notifyIfReady, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(PlaceSync.listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(syncListener)) {
                    listeners.addElement(syncListener);
                }
                if (ref == null) {
                    ref = zoneRef(currentUid);
                    ref.addValueEventListener(PlaceSync.listener);
                    ref.keepSynced(true);
                } else if (notifyIfReady) {
                    syncListener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void unregister(SyncListener syncListener) {
        try {
            synchronized (listeners) {
                listeners.remove(syncListener);
                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(PlaceSync.listener);
                    ref = null;
                    currentUid = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * New sites (id 0) get the next free id. The list is stored locally at once; the remote write
     * sets every site and deletes the removed ones.
     */
    public static void savePlaces(String uid, ArrayList<PlaceItem> places, ArrayList<PlaceItem> removed) {
        int maxId = 0;
        for (PlaceItem place : places) maxId = Math.max(maxId, place.getId());
        for (PlaceItem place : removed) maxId = Math.max(maxId, place.getId());
        Map<String, Object> values = new HashMap<>();
        for (PlaceItem place : removed) {
            if (place.getId() > 0) values.put(zonePath(uid) + "si/" + place.getId(), null);
        }
        for (PlaceItem place : places) {
            if (place.getId() == 0) place.setId(++maxId);
            Map<String, Object> site = new HashMap<>();
            site.put("na", place.getName());
            site.put("la", place.getLatitude());
            site.put("lo", place.getLongitude());
            site.put("ac", place.isActive());
            values.put(zonePath(uid) + "si/" + place.getId(), site);
        }
        PlaceStore store = new PlaceStore(appContext, uid);
        store.setPlaces(places);
        store.save(appContext, uid);
        write(values);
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
        SettingsStore.getInstance(appContext).setZonesArray(new Gson().toJson(zones));
        Map<String, Object> values = new HashMap<>();
        values.put(zonePath(uid) + "zs", list.isEmpty() ? null : list);
        write(values);
    }

    /**
     * 1 turns the compass on, 0 off. The flag is stored at once and listeners get onDataChanged,
     * because the screens redraw the state there.
     */
    public static void setCompassState(String uid, int state) {
        SettingsStore.getInstance(appContext).setCompassActive(uid, state == 1);
        notifyDataChanged();
        Map<String, Object> values = new HashMap<>();
        values.put(zonePath(uid) + "ac", state);
        write(values);
    }

    private static void write(Map<String, Object> values) {
        try {
            notifyStarted();
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    notifyFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    notifyFinished();
                }
            });
        } catch (Exception e) {
            notifyFinished();
        }
    }
}
