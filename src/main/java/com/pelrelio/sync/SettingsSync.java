/*
 * Mirrors one contact's settings node in the Firebase Realtime Database into the local
 * SettingsStore, and writes single setting changes back to that node. register attaches one shared
 * ValueEventListener to the contact's node. Each snapshot is decoded into SettingsStore entries,
 * and then every registered SyncListener gets onDataChanged. The setter methods notify
 * onSyncStarted, start an asynchronous set or multi-path update, and report the result through
 * onSyncFinished or a SyncCallback. Listeners, the attached reference and the current user key are
 * static state shared by all callers, and register and unregister change them while holding the
 * listeners lock.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.apps.AppItemStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, so the process has one listener set and at most one attached database
 * reference, and both are shared by every caller.
 */
public class SettingsSync {
    /**
     * Set in register before the value listener is attached, so onDataChange can rely on it. A
     * setter called before any register throws here, and that ends in notifySyncFinished or
     * cb.onFailure.
     */
    private static Context appContext;
    /**
     * Also used as the lock object for register, unregister and each notify loop, so a
     * notification never runs while the set is being changed from another thread.
     */
    private static Vector<SyncListener> listeners = new Vector();
    /**
     * Null means valueListener is not attached. Non-null means it is attached to the contacts
     * reference of userKey, and register uses this to decide whether to attach again.
     */
    private static DatabaseReference database = null;
    /**
     * An empty string means no user. register compares against this to detect a switch to another
     * contact, and unregister resets it once the last listener leaves.
     */
    private static String userKey = "";
    /**
     * One shared instance, because removeEventListener must be given the same object that
     * addValueEventListener received, or the old reference would keep delivering snapshots.
     */
    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // These four, like the locals inside the try, hold the defaults used when the node has
            // no value. In that case the store is still written in full, for example volume -1,
            // saved volume 50 and brightness -1.
            long settingsValue = 1;
            long volumeValue = -1;
            long volumeLast = 50;
            long brightnessValue = -1;
            String plannerStart = "";
            try {
                // The snapshot key is the last path segment of the listened reference. Every store
                // write below is keyed by it, so one store can hold the settings of several
                // contacts.
                String contactKey = snapshot.getKey();
                ArrayList<String> slots = new ArrayList();
                ArrayList<String> dayList = new ArrayList();
                ArrayList<String> dayList2 = new ArrayList();
                ArrayList<String> dayList3 = new ArrayList();
                ArrayList<String> dayList4 = new ArrayList();
                ArrayList<String> dayList5 = new ArrayList();
                ArrayList<String> dayList6 = new ArrayList();
                ArrayList<String> dayList7 = new ArrayList();
                String plannerEnd = "";
                String diffHour = "@@";
                String saveAppsConf = "";
                long brightnessLevel = 128;
                long webcamValue = 1;
                long brightnessState = 1;
                long alarmExtValue = 1;
                long allowAllInternetValue = 1;
                long activateParentsFlags = 3;
                long airplaneModeValue = 0;
                long bluetoothValue = 1;
                long incomingCallsMode = 0;
                long noInternetValue = 1;
                long outgoingCallsMode = 0;
                long accessMode = 0;
                long mpValue = 1;
                long usbPcValue = 1;
                long plannerState = 0;
                // Each read below passes the same default as the matching initializer above, so an
                // absent node and the explicit defaults both come from those literal values.
                if (snapshot.getValue() != null) {
                    accessMode = SyncUtils.getLongChild(snapshot, "ac", 0);
                    webcamValue = SyncUtils.getLongChild(snapshot, "ca", 1);
                    airplaneModeValue = SyncUtils.getLongChild(snapshot, "ai", 0);
                    bluetoothValue = SyncUtils.getLongChild(snapshot, "bl", 1);
                    brightnessValue = SyncUtils.getLongChild(snapshot, "br", -1);
                    brightnessLevel = SyncUtils.getLongChild(snapshot, "bs", 128);
                    brightnessState = SyncUtils.getLongChild(snapshot, "bz", 1);
                    diffHour = SyncUtils.getStringChild(snapshot, "di", "@@");
                    alarmExtValue = SyncUtils.getLongChild(snapshot, "ex", 1);
                    allowAllInternetValue = SyncUtils.getLongChild(snapshot, "fi", 1);
                    incomingCallsMode = SyncUtils.getLongChild(snapshot, "in", 0);
                    noInternetValue = SyncUtils.getLongChild(snapshot, "it", 1);
                    outgoingCallsMode = SyncUtils.getLongChild(snapshot, "ou", 0);
                    mpValue = SyncUtils.getLongChild(snapshot, "mp", 1);
                    settingsValue = SyncUtils.getLongChild(snapshot, "se", 1);
                    usbPcValue = SyncUtils.getLongChild(snapshot, "ub", 1);
                    volumeValue = SyncUtils.getLongChild(snapshot, "vl", -1);
                    volumeLast = SyncUtils.getLongChild(snapshot, "vz", 50);
                    activateParentsFlags = SyncUtils.getLongChild(snapshot, "la", 3);
                    // pp is only read here. While it reads 0, which is also its default, this
                    // handler writes 1 under the contact's path through the root reference without
                    // waiting for the result. Any exception from building that write is dropped,
                    // so the remaining settings are still applied.
                    long ppValue = SyncUtils.getLongChild(snapshot, "pp", 0);
                    saveAppsConf = SyncUtils.getStringChild(snapshot, "sa", "");
                    if (ppValue == 0) {
                        try {
                            FirebaseDatabase.getInstance().getReference().child(DatabasePaths.contactsPath(contactKey) + "pp").setValue(1);
                        } catch (Exception e) {
                        }
                    }
                    plannerState = SyncUtils.getLongChild(snapshot, "gs", 0);
                    plannerStart = SyncUtils.getStringChild(snapshot, "g1", "");
                    plannerEnd = SyncUtils.getStringChild(snapshot, "g2", "");
                }
                // appContext comes from register. If no register has run, this throws, nothing
                // below is stored, and the outer catch still reports finishSuccess.
                SettingsStore settings = SettingsStore.getInstance(SettingsSync.appContext.getApplicationContext());
                // Turns the single ac value into one set flag out of three plus the boolean phone
                // access. For example, 1 gives scheduled access only. A value outside 0, 1 and 3,
                // such as 2, leaves all four stored values as they were.
                if (accessMode == 0) {
                    settings.setPhoneAccess(contactKey, true);
                    settings.setAlwaysAllowed(contactKey, 1);
                    settings.setPorHorario(contactKey, 0);
                    settings.setNeverAllowed(contactKey, 0);
                } else if (accessMode == 1) {
                    settings.setPhoneAccess(contactKey, false);
                    settings.setPorHorario(contactKey, 1);
                    settings.setAlwaysAllowed(contactKey, 0);
                    settings.setNeverAllowed(contactKey, 0);
                } else if (accessMode == 3) {
                    settings.setPhoneAccess(contactKey, false);
                    settings.setNeverAllowed(contactKey, 1);
                    settings.setAlwaysAllowed(contactKey, 0);
                    settings.setPorHorario(contactKey, 0);
                }
                // This is the reverse of putLa: 3 clears both flags, 1 sets only activate, 2 sets
                // only parents, and 0 sets both. Any other value leaves both flags unchanged.
                if (activateParentsFlags == 3) {
                    settings.setActivateKey(contactKey, 0);
                    settings.setParentsKey(contactKey, 0);
                } else if (activateParentsFlags == 1) {
                    settings.setActivateKey(contactKey, 1);
                    settings.setParentsKey(contactKey, 0);
                } else if (activateParentsFlags == 2) {
                    settings.setActivateKey(contactKey, 0);
                    settings.setParentsKey(contactKey, 1);
                } else if (activateParentsFlags == 0) {
                    settings.setActivateKey(contactKey, 1);
                    settings.setParentsKey(contactKey, 1);
                }
                // The casts narrow long to int, so a stored value outside int range would wrap
                // rather than fail.
                settings.setVolume(contactKey, (int) volumeValue);
                settings.setVolumeSave(contactKey, (int) volumeLast);
                settings.setWebcam(contactKey, (int) webcamValue);
                settings.setSettings(contactKey, (int) settingsValue);
                settings.setBluetooth(contactKey, (int) bluetoothValue);
                settings.setAlarmExt(contactKey, (int) alarmExtValue);
                settings.setUsbPc(contactKey, (int) usbPcValue);
                settings.setMp(contactKey, (int) mpValue);
                settings.setBrightness(contactKey, (int) brightnessValue);
                settings.setBrightnessValue(contactKey, (int) brightnessLevel);
                settings.setBrightnessState(contactKey, (int) brightnessState);
                settings.setDiffHour(contactKey, diffHour);
                settings.setNoInternet(contactKey, (int) noInternetValue);
                settings.setAirplaneMode(contactKey, (int) airplaneModeValue);
                settings.setPermitirTodoInt(contactKey, (int) allowAllInternetValue);
                settings.setPlannerState(contactKey, (int) plannerState);
                settings.setPlannerStart(contactKey, plannerStart);
                settings.setPlannerEnd(contactKey, plannerEnd);
                settings.setSaveAppsConf(contactKey, saveAppsConf);
                // Modes of use under "mo": "al" full mode, one key per app group type; 1 = on.
                DataSnapshot modes = snapshot.child("mo");
                // A missing mo node or key gives 1 for that entry. The type list skips 2, so a
                // mo/2 value written through setModeOfUse is not copied into the store here.
                settings.setModeAll(contactKey, SyncUtils.getIntChild(modes, "al", 1));
                for (int type : new int[]{0, 1, 3, 4, 5, 6, 7, 8}) {
                    settings.setRecentInstalled(contactKey, type, SyncUtils.getIntChild(modes, String.valueOf(type), 1));
                }
                // Incoming-call mode 0 to 3 sets exactly one of the four incoming flags to 1 and
                // the other three to 0. Any other value leaves all four flags unchanged.
                if (incomingCallsMode == 0) {
                    settings.setAllowCallsEnt(contactKey, 1);
                    settings.setAllowAllEnt(contactKey, 0);
                    settings.setWhitelistBlockEnt(contactKey, 0);
                    settings.setBlacklistEntKey(contactKey, 0);
                } else if (incomingCallsMode == 1) {
                    settings.setAllowAllEnt(contactKey, 1);
                    settings.setAllowCallsEnt(contactKey, 0);
                    settings.setWhitelistBlockEnt(contactKey, 0);
                    settings.setBlacklistEntKey(contactKey, 0);
                } else if (incomingCallsMode == 2) {
                    settings.setWhitelistBlockEnt(contactKey, 1);
                    settings.setAllowAllEnt(contactKey, 0);
                    settings.setAllowCallsEnt(contactKey, 0);
                    settings.setBlacklistEntKey(contactKey, 0);
                } else if (incomingCallsMode == 3) {
                    settings.setBlacklistEntKey(contactKey, 1);
                    settings.setAllowAllEnt(contactKey, 0);
                    settings.setWhitelistBlockEnt(contactKey, 0);
                    settings.setAllowCallsEnt(contactKey, 0);
                }
                // Same one-hot mapping as the incoming block, over the four outgoing flags.
                if (outgoingCallsMode == 0) {
                    settings.setAllowCallsSal(contactKey, 1);
                    settings.setAllowAllSal(contactKey, 0);
                    settings.setWhitelistBlockSal(contactKey, 0);
                    settings.setBlacklistSalKey(contactKey, 0);
                } else if (outgoingCallsMode == 1) {
                    settings.setAllowAllSal(contactKey, 1);
                    settings.setWhitelistBlockSal(contactKey, 0);
                    settings.setBlacklistSalKey(contactKey, 0);
                    settings.setAllowCallsSal(contactKey, 0);
                } else if (outgoingCallsMode == 2) {
                    settings.setWhitelistBlockSal(contactKey, 1);
                    settings.setAllowAllSal(contactKey, 0);
                    settings.setBlacklistSalKey(contactKey, 0);
                    settings.setAllowCallsSal(contactKey, 0);
                } else if (outgoingCallsMode == 3) {
                    settings.setBlacklistSalKey(contactKey, 1);
                    settings.setAllowCallsSal(contactKey, 0);
                    settings.setWhitelistBlockSal(contactKey, 0);
                    settings.setAllowAllSal(contactKey, 0);
                }
                // Schedule slots per weekday under "sc": "1" is Monday ... "6" is Saturday, "0" is Sunday
                Iterator<DataSnapshot> it = snapshot.child("sc").child("1").getChildren().iterator();
                while (it.hasNext()) {
                    DataSnapshot entry = it.next();
                    if (entry.getValue() != null) {
                        try {
                            long value = ((Long) entry.getValue()).longValue();
                            if (value > 0) {
                                dayList.add(DatabasePaths.formatTimeSlot(value, "Lun"));
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
                // Same per-entry filtering as the loop above, with a different day label passed to
                // formatTimeSlot.
                Iterator<DataSnapshot> it2 = snapshot.child("sc").child("2").getChildren().iterator();
                while (it2.hasNext()) {
                    DataSnapshot entry2 = it2.next();
                    if (entry2.getValue() != null) {
                        try {
                            long value2 = ((Long) entry2.getValue()).longValue();
                            if (value2 > 0) {
                                dayList2.add(DatabasePaths.formatTimeSlot(value2, "Mar"));
                            }
                        } catch (Exception e3) {
                        }
                    }
                }
                Iterator<DataSnapshot> it3 = snapshot.child("sc").child("3").getChildren().iterator();
                while (it3.hasNext()) {
                    DataSnapshot entry3 = it3.next();
                    if (entry3.getValue() != null) {
                        try {
                            long value3 = ((Long) entry3.getValue()).longValue();
                            if (value3 > 0) {
                                dayList2.add(DatabasePaths.formatTimeSlot(value3, "Mie"));
                            }
                        } catch (Exception e4) {
                        }
                    }
                }
                Iterator<DataSnapshot> it4 = snapshot.child("sc").child("4").getChildren().iterator();
                while (it4.hasNext()) {
                    DataSnapshot entry4 = it4.next();
                    if (entry4.getValue() != null) {
                        try {
                            long value4 = ((Long) entry4.getValue()).longValue();
                            if (value4 > 0) {
                                dayList2.add(DatabasePaths.formatTimeSlot(value4, "Jue"));
                            }
                        } catch (Exception e5) {
                        }
                    }
                }
                Iterator<DataSnapshot> it5 = snapshot.child("sc").child("5").getChildren().iterator();
                while (it5.hasNext()) {
                    DataSnapshot entry5 = it5.next();
                    if (entry5.getValue() != null) {
                        try {
                            long value5 = ((Long) entry5.getValue()).longValue();
                            if (value5 > 0) {
                                dayList2.add(DatabasePaths.formatTimeSlot(value5, "Vie"));
                            }
                        } catch (Exception e6) {
                        }
                    }
                }
                Iterator<DataSnapshot> it6 = snapshot.child("sc").child("6").getChildren().iterator();
                while (it6.hasNext()) {
                    DataSnapshot entry6 = it6.next();
                    if (entry6.getValue() != null) {
                        try {
                            long value6 = ((Long) entry6.getValue()).longValue();
                            if (value6 > 0) {
                                dayList2.add(DatabasePaths.formatTimeSlot(value6, "Sab"));
                            }
                        } catch (Exception e7) {
                        }
                    }
                }
                Iterator<DataSnapshot> it7 = snapshot.child("sc").child("0").getChildren().iterator();
                while (it7.hasNext()) {
                    DataSnapshot entry7 = it7.next();
                    if (entry7.getValue() != null) {
                        try {
                            long value7 = ((Long) entry7.getValue()).longValue();
                            if (value7 > 0) {
                                // This inner try catches only a formatter failure. The cast on the
                                // line above is still covered by the enclosing catch.
                                try {
                                    dayList2.add(DatabasePaths.formatTimeSlot(value7, "Dom"));
                                } catch (Exception e8) {
                                }
                            }
                        } catch (Exception e9) {
                        }
                    }
                }
                // Builds slots by joining the lists in the order dayList, dayList2 through
                // dayList7. For example, two entries in dayList and three in dayList2 give five
                // slots, with dayList's two first.
                for (int i = 0; i < dayList.size(); i++) {
                    slots.add(dayList.get(i));
                }
                for (int i2 = 0; i2 < dayList2.size(); i2++) {
                    slots.add(dayList2.get(i2));
                }
                for (int i3 = 0; i3 < dayList3.size(); i3++) {
                    slots.add(dayList3.get(i3));
                }
                for (int i4 = 0; i4 < dayList4.size(); i4++) {
                    slots.add(dayList4.get(i4));
                }
                for (int i5 = 0; i5 < dayList5.size(); i5++) {
                    slots.add(dayList5.get(i5));
                }
                for (int i6 = 0; i6 < dayList6.size(); i6++) {
                    slots.add(dayList6.get(i6));
                }
                for (int i7 = 0; i7 < dayList7.size(); i7++) {
                    slots.add(dayList7.get(i7));
                }
                // Gson writes the list as a JSON array of strings, so a node with no positive slot
                // values stores "[]".
                String js = new GsonBuilder().create().toJson(slots);
                settings.setScheduleHoursArray(contactKey, "");
                settings.setScheduleHoursArray(contactKey, js);
                // These values do not come from the snapshot. Every snapshot sets the start hour
                // to 7 and resets the five Disquete flags to false.
                settings.setStartScheduleHours(contactKey, 7);
                settings.setDisqueteConf(contactKey, false);
                settings.setDisqueteSchedule(contactKey, false);
                settings.setDisqueteCase(contactKey, false);
                settings.setDisqueteInternetConf(contactKey, false);
                settings.setDisqueteFilterInt(contactKey, false);
                // A read reports onDataChanged, not onSyncFinished. onSyncFinished belongs to the
                // write methods below.
                SettingsSync.finishSuccess();
            } catch (Exception e10) {
                // Listeners get onDataChanged even when parsing throws partway through. Settings already
                // written to the store by then are kept.
                SettingsSync.finishSuccess();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            try {
                SettingsSync.notifySyncCancelled();
            } catch (Exception e) {
            }
        }
    };

    /**
     * The read path's completion, called from valueListener after the store has been updated.
     */
    static void finishSuccess() {
        notifyReady();
    }

    /**
     * The write path's completion, called from the success and failure callbacks of each setter.
     */
    static void finishWrite() {
        notifySyncFinished();
    }

    /**
     * The catch sits outside the loop, so a listener that throws stops the rest of the listeners
     * from being told. Listeners run on the caller's thread while the lock is held.
     */
    private static void notifySyncStarted() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncStarted();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same loop and failure behavior as notifySyncStarted, calling onDataChanged instead.
     */
    private static void notifyReady() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same loop, calling onSyncFinished. The setters use it directly when building or starting a
     * write throws.
     */
    private static void notifySyncFinished() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncFinished();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same loop, calling onSyncCancelled, and reached only from valueListener.onCancelled.
     */
    private static void notifySyncCancelled() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncCancelled();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the application context, then, under the lock, switches the user if needed, adds the
     * listener once, and attaches valueListener if nothing is attached. For example, register(ctx,
     * "A", …) followed by register(ctx, "B", …) detaches from A and attaches to B, and listeners
     * added for A stay in the set. Any exception is dropped, so a failed register gives no signal.
     */
    public static void register(Context context, String contactUser, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                // userKey starts as "", so the first register with a non-empty key always enters
                // here. The same key again skips the detach.
                if (!userKey.equals(contactUser)) {
                    if (database != null) {
                        database.removeEventListener(valueListener);
                        database = null;
                    }
                    userKey = contactUser;
                }
                // Vector.contains uses equals, so registering the same listener twice leaves one
                // entry and one notification per event.
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                // A fresh attach does not call onDataChanged directly. The caller hears onDataChanged from the
                // first snapshot instead. notifyIfReady applies only when a listener is already
                // attached.
                if (database == null) {
                    // keepSynced(true) tells the Firebase client to keep this location cached and
                    // updated locally even while no other query is active on it.
                    database = DatabasePaths.contactsRef(userKey);
                    database.addValueEventListener(valueListener);
                    database.keepSynced(true);
                } else if (notifyIfReady) {
                    // Only the listener passed in is told, on the calling thread and while the
                    // lock is held. The others already received the last snapshot.
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes one int to the ai child of the contact's node. When the write finishes, listeners get
     * onSyncFinished, and a successful write is also logged with event code 5.
     */
    public static void setAi(String str, int val) {
        try {
            final String key = str;
            // Listeners are told before the write starts. If building or starting the write
            // throws, the catch block reports through notifySyncFinished.
            notifySyncStarted();
            // The returned store is not used. The call still throws when appContext is null, which
            // makes a setter that runs before any register report through the catch.
            SettingsStore.getInstance(appContext.getApplicationContext());
            // setValue returns a Task. Success logs with the current user id before finishWrite,
            // and failure calls finishWrite without logging. If valueListener is attached to this
            // contact, the change also comes back as a new snapshot.
            DatabasePaths.contactsRef(key).child("ai").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the bl child.
     */
    public static void setBl(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("bl").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Writes br, bz and optionally bs in one updateChildren call on the root, so they are applied
     * together. bs is sent only when above 0. For example, setBrBsBz(k, 1, 0, 1) writes br and bz
     * and leaves the stored bs as it was.
     */
    public static void setBrBsBz(String contactUser, int br, int bs, int bz) {
        try {
            final String key = contactUser;
            notifySyncStarted();
            Map<String, Object> updates = new HashMap();
            updates.put(DatabasePaths.contactsPath(contactUser) + "br", Integer.valueOf(br));
            if (bs > 0) {
                updates.put(DatabasePaths.contactsPath(contactUser) + "bs", Integer.valueOf(bs));
            }
            updates.put(DatabasePaths.contactsPath(contactUser) + "bz", Integer.valueOf(bz));
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * With cb set, the outcome goes only to cb, and listeners told by notifySyncStarted get no
     * further notice from this call. With cb null, listeners are notified instead.
     */
    public static void setIn(String str, int val, final SyncCallback cb, int loggerCode) {
        // loggerCode is passed to logEvent unchanged, in place of the fixed code 5 the simpler
        // setters use.
        try {
            final String key = str;
            final int i2 = loggerCode;
            notifySyncStarted();
            DatabasePaths.contactsRef(key).child("in").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, i2, UserSession.getUserId(), "");
                    if (cb != null) {
                        cb.onSuccess();
                    } else {
                        finishWrite();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (cb != null) {
                        cb.onFailure();
                    } else {
                        finishWrite();
                    }
                }
            });
        } catch (Exception e) {
            if (cb != null) {
                cb.onFailure();
            } else {
                notifySyncFinished();
            }
        }
    }

    /**
     * Same flow as setIn, writing the ou child and following the same cb and listener rules.
     */
    public static void setOu(String str, int val, final SyncCallback cb, int loggerCode) {
        try {
            final String key = str;
            final int i2 = loggerCode;
            notifySyncStarted();
            DatabasePaths.contactsRef(key).child("ou").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, i2, UserSession.getUserId(), "");
                    if (cb != null) {
                        cb.onSuccess();
                    } else {
                        finishWrite();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (cb != null) {
                        cb.onFailure();
                    } else {
                        finishWrite();
                    }
                }
            });
        } catch (Exception e) {
            if (cb != null) {
                cb.onFailure();
            } else {
                notifySyncFinished();
            }
        }
    }

    /**
     * The AppItemStore is built before notifySyncStarted, so if its construction throws, listeners
     * are never told.
     */
    public static void setCa(String contactKey, int val) {
        // Writes ca and, in the same multi-path update, whatever entries RemoteSync adds to the
        // map for the chosen branch.
        try {
            final String finalContactKey = contactKey;
            final int finalEnabled = val;
            AppItemStore appItemStore = new AppItemStore(appContext, finalContactKey);
            notifySyncStarted();
            Map<String, Object> updates = new HashMap();
            updates.put(DatabasePaths.contactsPath(finalContactKey) + "ca", Integer.valueOf(finalEnabled));
            // Disabling (0) also stores the app list's preference string under sa, which
            // onDataChange later copies into setSaveAppsConf. Any nonzero value takes the
            // loadStatus branch instead.
            if (finalEnabled == 0) {
                updates.put(DatabasePaths.contactsPath(finalContactKey) + "sa", appItemStore.toPreferenceString());
                RemoteSync.resetStates(finalContactKey, updates, appItemStore);
            } else {
                RemoteSync.loadStatus(finalContactKey, updates, appItemStore);
            }
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(finalContactKey, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the it child.
     */
    public static void setIt(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("it").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the ex child.
     */
    public static void setEx(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("ex").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setIn, writing the fi child, with cb and loggerCode handled the same way.
     */
    public static void setFi(String str, int val, final SyncCallback cb, int loggerCode) {
        try {
            final String key = str;
            final int i2 = loggerCode;
            notifySyncStarted();
            DatabasePaths.contactsRef(key).child("fi").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, i2, UserSession.getUserId(), "");
                    if (cb != null) {
                        cb.onSuccess();
                    } else {
                        finishWrite();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (cb != null) {
                        cb.onFailure();
                    } else {
                        finishWrite();
                    }
                }
            });
        } catch (Exception e) {
            if (cb != null) {
                cb.onFailure();
            } else {
                notifySyncFinished();
            }
        }
    }

    // Packs the two flags into the single "la" value read back in onDataChange
    public static void putLa(Map<String, Object> updates, String contactKey, int activate, int parents) {
        // Only adds the entry to the caller's map: nothing is written and no listener is notified
        // until the caller runs its own update. Any nonzero flag counts as set, so activate 2 and
        // parents 5 give la 0, and activate 0 with parents 1 gives 2.
        int la = 3;
        if (activate == 0) {
            if (parents == 0) {
                la = 3;
            } else {
                la = 2;
            }
        } else if (parents == 0) {
            la = 1;
        } else {
            la = 0;
        }
        try {
            updates.put(DatabasePaths.contactsPath(contactKey) + "la", Integer.valueOf(la));
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as setAi, writing the ub child. This method never touches appContext, so it still
     * runs before any register.
     */
    public static void setUb(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            DatabasePaths.contactsRef(key).child("ub").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the ac child that onDataChange turns into the three access
     * flags.
     */
    public static void setAc(String contactKey, int value) {
        try {
            final String key = contactKey;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("ac").setValue(value).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Writes gs, g1 and g2 in one update, and success is logged with event code 8 instead of 5. In
     * a Firebase update, a null c1 or c2 removes that child.
     */
    public static void setGsG1G2(String contactKey, int value, String c1, String c2) {
        try {
            final String key = contactKey;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            Map<String, Object> updates = new HashMap();
            updates.put(DatabasePaths.contactsPath(contactKey) + "gs", Integer.valueOf(value));
            updates.put(DatabasePaths.contactsPath(contactKey) + "g1", c1);
            updates.put(DatabasePaths.contactsPath(contactKey) + "g2", c2);
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 8, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Passes type -1, so only mo/al is written. A negative value would leave the map empty.
     */
    public static void setModeAll(String contactKey, int value) {
        setModes(contactKey, value, -1, 0);
    }

    /**
     * Writes one app group's mode; typeAll 0 or 1 also writes the full mode, -1 leaves it.
     */
    public static void setModeOfUse(String contactKey, int typeAll, int type, int value) {
        setModes(contactKey, typeAll, type, value);
    }

    /**
     * Builds paths under the mo child, with al for the full mode and the decimal type number for a
     * group. For example, setModeOfUse(k, -1, 4, 0) writes only mo/4 = 0, and setModeOfUse(k, 1,
     * 4, 0) also writes mo/al = 1.
     */
    private static void setModes(String contactKey, int modeAll, int type, int value) {
        try {
            final String key = contactKey;
            notifySyncStarted();
            Map<String, Object> updates = new HashMap();
            if (modeAll >= 0) {
                updates.put(DatabasePaths.contactsPath(contactKey) + "mo/al", Integer.valueOf(modeAll));
            }
            if (type >= 0) {
                updates.put(DatabasePaths.contactsPath(contactKey) + "mo/" + type, Integer.valueOf(value));
            }
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the mp child.
     */
    public static void setMp(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("mp").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Same flow as setAi, writing the se child.
     */
    public static void setSe(String str, int val) {
        try {
            final String key = str;
            notifySyncStarted();
            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.contactsRef(key).child("se").setValue(val).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Always writes vl, and writes vz only when value2 is above 0. For example, setVlVz(k, -1, 0)
     * sets vl to -1 and keeps the saved vz, which onDataChange reads with a default of 50.
     */
    public static void setVlVz(String contactKey, int value, int value2) {
        try {
            final String key = contactKey;
            notifySyncStarted();
            Map<String, Object> updates = new HashMap();
            updates.put(DatabasePaths.contactsPath(contactKey) + "vl", Integer.valueOf(value));
            if (value2 > 0) {
                updates.put(DatabasePaths.contactsPath(contactKey) + "vz", Integer.valueOf(value2));
            }
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(key, 5, UserSession.getUserId(), "");
                    finishWrite();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    finishWrite();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Removing the last listener detaches valueListener and resets userKey, so the next register
     * attaches again even for the same contact. If the set is already empty while a reference is
     * attached, an unknown listener also causes the detach.
     */
    public static void unregister(SyncListener userListener) {
        try {
            synchronized (listeners) {
                listeners.remove(userListener);
                if (listeners.size() == 0 && database != null) {
                    database.removeEventListener(valueListener);
                    database = null;
                    userKey = "";
                }
            }
        } catch (Exception e) {
        }
    }
}
