/*
 * Keeps a local copy of one user's device node in the Firebase Realtime Database and passes
 * changes on to registered SyncListener objects; it also writes to that database for name changes,
 * demo setup and demo cleanup. subscribe adds a listener, and for the first one it attaches the
 * shared valueListener to the node built by buildDatabaseRef. Each snapshot's name and device keys
 * are stored in SettingsStore and a PhoneList, then every listener gets onDataChanged. unsubscribe
 * detaches the database listener once the list is empty, so the next subscribe builds a fresh
 * reference. All state is static and shared by the whole process, and each write is a single
 * updateChildren call keyed by full paths.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.util.Log;

import com.pelrelio.parent.SettingsStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, so the process holds one listener list and at most one attached database
 * reference, shared by every caller; there is no instance state.
 */
public class FirebaseSync {
    /**
     * Application context saved by each subscribe call and read by valueListener when it builds
     * PhoneList and SettingsStore. subscribe assigns it before it attaches the database listener,
     * so it is already set when the first snapshot arrives.
     */
    private static Context appContext;

    /**
     * Registered listeners in subscription order. Vector methods lock the Vector itself, and every
     * loop and compound check here also synchronizes on it. Membership therefore cannot change
     * between a contains check and the add, or midway through another thread's notification round.
     */
    private static Vector<SyncListener> listeners = new Vector<>();
    /**
     * Set when the first subscriber attaches valueListener and cleared when the last one leaves.
     * subscribe and unsubscribe test it for null to decide whether to attach or detach, and change
     * it only while holding the listeners lock.
     */
    private static DatabaseReference databaseRef = null;

    /**
     * Hook run by valueListener after every snapshot delivery, including one whose processing
     * threw, so listeners hear about each delivery even when only part of it was stored.
     */
    static void onDataUpdated() {
        refreshListeners();
    }

    /**
     * Package-level entry point that sends onSyncFinished to all listeners.
     */
    static void finishWrite() {
        notifySyncFinished();
    }

    /**
     * Sends onSyncStarted, which updateName uses to mark that a write has started. Callbacks run while
     * the monitor is held. A callback on this same thread can subscribe or unsubscribe, because
     * Java monitors are reentrant. Another thread doing so waits until the loop ends. The catch is
     * outside the loop, so the first listener that throws ends this round for the listeners after
     * it, and the exception is dropped.
     */
    private static void notifyPending() {
        try {
            synchronized (listeners) {
                // Vector.elements() returns an Enumeration that is not fail-fast, so a same-thread
                // subscribe or unsubscribe inside a callback does not raise
                // ConcurrentModificationException as an iterator would.
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncStarted();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends onDataChanged to every listener in order, under the same lock and with the same single
     * outer catch described for notifyPending. Being private, it is reached only through
     * onDataUpdated, so listeners hear of new data after valueListener has stored what it could
     * from the snapshot.
     */
    private static void refreshListeners() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onDataChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern, but for onSyncFinished. updateName uses it in place of a missing callback,
     * on success and on failure alike.
     */
    private static void notifySyncFinished() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncFinished();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern, but for onSyncCancelled. It is only reached from onCancelled.
     */
    private static void notifySyncCancelled() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncCancelled();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Single shared handler for the user's device node. Firebase calls onDataChange once with the
     * current value after the handler is attached, and again after every change below that node,
     * so this is where the local copies are refreshed. Only subscribe and unsubscribe attach and
     * detach it.
     */
    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Any exception from reading the snapshot or storing it lands in the catch, which
            // still notifies listeners. A partly applied snapshot, for example the name stored but
            // the device list not, is therefore still announced.
            try {
                // A new PhoneList is made for every snapshot, from the context that subscribe
                // saved.
                PhoneList dataManager = new PhoneList(appContext);
                // appContext already holds an application context, because subscribe stores it
                // that way.
                SettingsStore settingsStore = SettingsStore.getInstance(appContext.getApplicationContext());
                // The name under the "na" child is read through SyncUtils.getStringChild and
                // stored before the device list is handled. updateName writes this same child, so
                // a successful rename comes back through here.
                settingsStore.setPadreNombre(SyncUtils.getStringChild(dataSnapshot, "na", ""));
                // Only the keys under "de" are collected and their values are ignored, so the 1
                // that registerDevice writes, or any other value, just marks presence. Example:
                // children "a1" and "b2" under "de" give the list [a1, b2], in the order the
                // snapshot yields them.
                ArrayList<String> devices = new ArrayList<String>();
                if (dataSnapshot.hasChild("de"))
                    for (DataSnapshot child : dataSnapshot.child("de").getChildren()) {
                        devices.add(child.getKey());
                    }
                // setDevices is called even when there is no "de" child; in that case it receives
                // an empty list.
                dataManager.setDevices(devices);
                // Notification comes after both stores have been written, so a listener reacting
                // to onDataChanged is told about this snapshot only once its values have been
                // handed over.
                onDataUpdated();
            } catch (Exception ignored) {
                // Listeners hear onDataChanged even when the snapshot could not be fully stored;
                // the exception itself is dropped.
                onDataUpdated();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Firebase calls onCancelled when the server refuses or ends this listener, for
            // example when read access is denied, and listeners then get onSyncCancelled.
            // notifySyncCancelled already catches its own exceptions, so this outer catch only
            // guards the call itself.
            try {
                notifySyncCancelled();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Builds the reference the value listener watches: the database root, then the device root
     * segment, then the current user id. getUserPath spells out the same location as a string. The
     * user id is read when this runs, so a later change to it only takes effect after unsubscribe
     * has cleared databaseRef and a new subscribe rebuilds it.
     */
    private static DatabaseReference buildDatabaseRef() {
        return FirebaseDatabase.getInstance().getReference()
                .child(DatabasePaths.getDeviceRoot())
                .child(UserSession.getUserId());
    }

    /**
     * In demo mode, seeds the database in one updateChildren call: a fixed demo device under the
     * current user, that device's name and app list, and a chat data entry. It then reports the
     * result through callback. Outside demo mode the method returns without writing or calling
     * callback.
     */
    public static void registerDevice(final Context context, final CloudCalls.RegisterCallback callback) {
        try {

            SettingsStore settingsStore = SettingsStore.getInstance(context);

            // The demo flag, read once here, decides both whether the app list text is built and
            // whether anything is written.
            boolean isDemoDevice = settingsStore.isDemo();

            // Lista de aplicaciones del dispositivo de demostración
            String json="";
            // The app list is built only in the branch that will write it; otherwise json keeps
            // its initial value and is never read.
            if (isDemoDevice) {
                // JSON object keyed by package name with each dot replaced by an underscore,
                // because Realtime Database keys may not contain '.'; the dotted name is kept in
                // the "pn" field. Each entry has the same string fields: de, la, mu, pn, sc and
                // st.
                json = "{\n" +
                        "  \"android_auto_generated_rro__\" : {\n" +
                        "    \"de\" : \"android.auto_generated_rro__\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"android.auto_generated_rro__\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_adups_fota\" : {\n" +
                        "    \"de\" : \"Actualizaciones del sistema\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.adups.fota\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_adups_privacypolicy\" : {\n" +
                        "    \"de\" : \"Actualizaciones del sistema\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.adups.privacypolicy\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_bips\" : {\n" +
                        "    \"de\" : \"Servicio de impresión predeterminado\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.bips\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_bluetoothmidiservice\" : {\n" +
                        "    \"de\" : \"Bluetooth MIDI Service\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.bluetoothmidiservice\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_bookmarkprovider\" : {\n" +
                        "    \"de\" : \"Bookmark Provider\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.bookmarkprovider\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_calllogbackup\" : {\n" +
                        "    \"de\" : \"Call Log Backup/Restore\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.calllogbackup\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_carrierconfig\" : {\n" +
                        "    \"de\" : \"com.android.carrierconfig\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.carrierconfig\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_cellbroadcastreceiver\" : {\n" +
                        "    \"de\" : \"Mensajes de radiodifusión\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.cellbroadcastreceiver\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_chrome\" : {\n" +
                        "    \"de\" : \"Chrome\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.android.chrome\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_companiondevicemanager\" : {\n" +
                        "    \"de\" : \"Companion Device Manager\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.companiondevicemanager\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_cts_ctsshim\" : {\n" +
                        "    \"de\" : \"com.android.cts.ctsshim\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.cts.ctsshim\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_cts_priv_ctsshim\" : {\n" +
                        "    \"de\" : \"com.android.cts.priv.ctsshim\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.cts.priv.ctsshim\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_egg\" : {\n" +
                        "    \"de\" : \"Android Easter Egg\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.egg\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_facelock\" : {\n" +
                        "    \"de\" : \"Cara de confianza\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.facelock\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_fmradio\" : {\n" +
                        "    \"de\" : \"Radio FM\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"6\",\n" +
                        "    \"pn\" : \"com.android.fmradio\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_internal_display_cutout_emulation_corner\" : {\n" +
                        "    \"de\" : \"Recorte de la esquina de la pantalla\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.internal.display.cutout.emulation.corner\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_internal_display_cutout_emulation_double\" : {\n" +
                        "    \"de\" : \"Recorte de pantalla doble\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.internal.display.cutout.emulation.double\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_internal_display_cutout_emulation_tall\" : {\n" +
                        "    \"de\" : \"Recorte alto de la pantalla\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.internal.display.cutout.emulation.tall\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_mtp\" : {\n" +
                        "    \"de\" : \"Host de MTP\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.mtp\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_protips\" : {\n" +
                        "    \"de\" : \"Consejos iniciales\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.protips\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_providers_calendar\" : {\n" +
                        "    \"de\" : \"Almacenamiento en el calendario\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"3\",\n" +
                        "    \"pn\" : \"com.android.providers.calendar\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_providers_downloads\" : {\n" +
                        "    \"de\" : \"Administrador de descargas\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.providers.downloads\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_providers_downloads_ui\" : {\n" +
                        "    \"de\" : \"Descargas\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.providers.downloads.ui\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_se\" : {\n" +
                        "    \"de\" : \"SecureElementApplication\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.se\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_settings_intelligence\" : {\n" +
                        "    \"de\" : \"Settings Suggestions\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.settings.intelligence\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_simappdialog\" : {\n" +
                        "    \"de\" : \"Sim App Dialog\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.simappdialog\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_smspush\" : {\n" +
                        "    \"de\" : \"com.android.smspush\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.smspush\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_statementservice\" : {\n" +
                        "    \"de\" : \"Intent Filter Verification Service\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.statementservice\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_storagemanager\" : {\n" +
                        "    \"de\" : \"Administrador de Almacenamiento\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.storagemanager\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_systemui_theme_dark\" : {\n" +
                        "    \"de\" : \"Oscuro\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.systemui.theme.dark\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_traceur\" : {\n" +
                        "    \"de\" : \"Captura del sistema\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.traceur\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_vending\" : {\n" +
                        "    \"de\" : \"Google Play Store\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.vending\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_wallpaperbackup\" : {\n" +
                        "    \"de\" : \"com.android.wallpaperbackup\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.wallpaperbackup\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_android_wallpaperpicker\" : {\n" +
                        "    \"de\" : \"com.android.wallpaperpicker\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.android.wallpaperpicker\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_dyc_factorymode\" : {\n" +
                        "    \"de\" : \"com.dyc.factorymode.Root\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.dyc.factorymode\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_pelrelio_blabloochat\" : {\n" +
                        "    \"de\" : \"Family Chat\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.pelrelio.blabloochat\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_docs\" : {\n" +
                        "    \"de\" : \"Drive\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.apps.docs\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_maps\" : {\n" +
                        "    \"de\" : \"Maps\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.apps.maps\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_messaging\" : {\n" +
                        "    \"de\" : \"Mensajes\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.apps.messaging\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_nbu_files\" : {\n" +
                        "    \"de\" : \"Files\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.apps.nbu.files\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_photos\" : {\n" +
                        "    \"de\" : \"Fotos\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"7\",\n" +
                        "    \"pn\" : \"com.google.android.apps.photos\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_restore\" : {\n" +
                        "    \"de\" : \"Configuración de Android\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.apps.restore\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_tachyon\" : {\n" +
                        "    \"de\" : \"Duo\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"8\",\n" +
                        "    \"pn\" : \"com.google.android.apps.tachyon\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_wellbeing\" : {\n" +
                        "    \"de\" : \"Bienestar digital\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.apps.wellbeing\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_work_oobconfig\" : {\n" +
                        "    \"de\" : \"Ajustes del dispositivo\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.apps.work.oobconfig\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_apps_youtube_music\" : {\n" +
                        "    \"de\" : \"YouTube Music\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"6\",\n" +
                        "    \"pn\" : \"com.google.android.apps.youtube.music\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_calculator\" : {\n" +
                        "    \"de\" : \"Calculadora\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"3\",\n" +
                        "    \"pn\" : \"com.google.android.calculator\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_calendar\" : {\n" +
                        "    \"de\" : \"Calendario\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.calendar\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_contacts\" : {\n" +
                        "    \"de\" : \"Contactos\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.contacts\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_deskclock\" : {\n" +
                        "    \"de\" : \"Reloj\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.deskclock\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_ext_services\" : {\n" +
                        "    \"de\" : \"Android Services Library\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.ext.services\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_ext_shared\" : {\n" +
                        "    \"de\" : \"Android Shared Library\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.ext.shared\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_gm\" : {\n" +
                        "    \"de\" : \"Gmail\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"5\",\n" +
                        "    \"pn\" : \"com.google.android.gm\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_gms_policy_sidecar_aps\" : {\n" +
                        "    \"de\" : \"com.google.android.gms.policy_sidecar_aps\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.gms.policy_sidecar_aps\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_gmsintegration\" : {\n" +
                        "    \"de\" : \"Google Sample Home Screen\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.gmsintegration\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_googlequicksearchbox\" : {\n" +
                        "    \"de\" : \"Google\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.google.android.googlequicksearchbox\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_ims\" : {\n" +
                        "    \"de\" : \"Carrier Services\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.google.android.ims\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_music\" : {\n" +
                        "    \"de\" : \"Google Play Música\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"6\",\n" +
                        "    \"pn\" : \"com.google.android.music\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_packageinstaller\" : {\n" +
                        "    \"de\" : \"Instalador de paquetes\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.packageinstaller\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_printservice_recommendation\" : {\n" +
                        "    \"de\" : \"Print Service Recommendation Service\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.printservice.recommendation\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_tts\" : {\n" +
                        "    \"de\" : \"Motor de síntesis de voz de Google\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.google.android.tts\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_videos\" : {\n" +
                        "    \"de\" : \"Google Play Películas\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.google.android.videos\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_google_android_youtube\" : {\n" +
                        "    \"de\" : \"YouTube\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"1\",\n" +
                        "    \"pn\" : \"com.google.android.youtube\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_atmwifimeta\" : {\n" +
                        "    \"de\" : \"ATMWifiMeta\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.atmwifimeta\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_callrecorder\" : {\n" +
                        "    \"de\" : \"com.mediatek.callrecorder\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.callrecorder\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_camera\" : {\n" +
                        "    \"de\" : \"Cámara\",\n" +
                        "    \"la\" : \"1\",\n" +
                        "    \"mu\" : \"7\",\n" +
                        "    \"pn\" : \"com.mediatek.camera\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_duraspeed\" : {\n" +
                        "    \"de\" : \"DuraSpeed\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.duraspeed\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_gba\" : {\n" +
                        "    \"de\" : \"GBA Service\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.gba\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_ims\" : {\n" +
                        "    \"de\" : \"com.mediatek.ims.ImsApp\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.ims\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_location_lppe_main\" : {\n" +
                        "    \"de\" : \"LPPe Service\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.location.lppe.main\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_location_mtknlp\" : {\n" +
                        "    \"de\" : \"Mtk Nlp\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.location.mtknlp\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_mdmconfig\" : {\n" +
                        "    \"de\" : \"MDMConfig\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.mdmconfig\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_mdmlsample\" : {\n" +
                        "    \"de\" : \"MDMLSample\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.mdmlsample\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_mms_appservice\" : {\n" +
                        "    \"de\" : \"com.mediatek.mms.appservice.MmsAppService\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.mms.appservice\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_ppl\" : {\n" +
                        "    \"de\" : \"Antirrobo móvil\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.ppl\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  },\n" +
                        "  \"com_mediatek_wfo_impl\" : {\n" +
                        "    \"de\" : \"com.mediatek.wfo.impl.WfoApp\",\n" +
                        "    \"la\" : \"0\",\n" +
                        "    \"mu\" : \"0\",\n" +
                        "    \"pn\" : \"com.mediatek.wfo.impl\",\n" +
                        "    \"sc\" : \"\",\n" +
                        "    \"st\" : \"1\"\n" +
                        "  }\n" +
                        "}";
            }
            // Keys are slash-separated paths from the database root and values are what to store
            // there. updateChildren applies every entry as one atomic write, so paths in different
            // trees can be set together.
            final Map params = new HashMap();


            // Only the demo case writes; the five entries below go into a single update.
            if (isDemoDevice) {
                // Fixed serial used as the demo device's key in the three device paths that
                // follow.
                String demoSerial = "b00000000000000000000000000000000";
                // Marks the serial under the user's "de" node, which is exactly the node
                // valueListener reads device keys from; the value 1 only marks presence. Example:
                // if getUserPath() gives "r/u/", the key is "r/u/de/" followed by the serial.
                params.put(getUserPath()+"de/"+demoSerial, 1);
                // "na" is appended directly, so any separator it needs must come from
                // DatabasePaths.detailsPath; the device is named "Demo".
                params.put(DatabasePaths.detailsPath(demoSerial)+"na", "Demo");
                // The parsed app list becomes the value at the device's apps path. updateChildren
                // replaces the whole value at that path, so any earlier list there is overwritten
                // as one subtree.
                params.put(DatabasePaths.appsPath(demoSerial), SyncUtils.parseJsonMap(json));

                // The chat data node for the fixed id gets the name "Demo". Unlike the device
                // paths above, the separator is added here, as "/na".
                params.put(com.pelrelio.familychat.service.DatabasePaths.getDataPath("Pew8mGdVEyZpRM7E0vA1a1WdJll1")+"/na", "Demo");
                // Under the same chat data node, the id is listed under its own "uids" child with
                // the value 1, again as a presence marker.
                params.put(com.pelrelio.familychat.service.DatabasePaths.getDataPath("Pew8mGdVEyZpRM7E0vA1a1WdJll1")+"/uids/"+"Pew8mGdVEyZpRM7E0vA1a1WdJll1", 1);
                // All five entries are written in one updateChildren from the database root, so
                // either every path changes or none does, and a single success or failure reaches
                // the callback.
                FirebaseDatabase.getInstance().getReference().updateChildren(params)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // Task listeners added without an executor run on the main thread,
                                // so callback runs there once the server answers.
                                callback.onSuccess();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The exception is not passed on; callback only learns that the write
                        // failed.
                        callback.onFailure();
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown while building or starting the write are only logged under the tag
            // "FBSyncSettings"; callback is not called for them.
            Log.d("FBSyncSettings", e.toString());
        }
    }

    /**
     * Registers listener and makes sure the shared database listener is attached. The update flag
     * matters only when the reference already exists. The first subscriber waits for Firebase's
     * initial snapshot, which reaches it through onDataChanged. A later one with update true gets
     * onDataChanged at once, on the calling thread.
     */
    public static void subscribe(final Context context, final boolean update, final SyncListener listener) {
        try {
            // SyncUtils.init is given the caller's context on every call, before the lock is
            // taken.
            SyncUtils.init(context);
            // Each call overwrites the shared context with the application context, so no activity
            // context passed in stays referenced by this class.
            appContext = context.getApplicationContext();

            synchronized (listeners) {
                // A listener already present is not added twice, so it gets one callback per
                // broadcast. It still reaches the branch below, so with update true it gets an
                // immediate onDataChanged again.
                if (!listeners.contains(listener)) listeners.addElement(listener);
                // The first subscriber, or the first after unsubscribe emptied the list, builds
                // the reference and attaches valueListener. The null check runs under the lock, so
                // two threads subscribing at once attach it only once.
                if (databaseRef == null) {
                    databaseRef = buildDatabaseRef();
                    databaseRef.addValueEventListener(valueListener);
                    // keepSynced(true) tells the Firebase client to keep this location downloaded
                    // and current in its local cache, not only while a listener needs it.
                    databaseRef.keepSynced(true);
                } else if (update) {
                    // Called while the lock is held and with no catch of its own. An exception
                    // from the listener is swallowed by the outer catch, after the listener has
                    // already been added.
                    listener.onDataChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same location as buildDatabaseRef, but as a string ending in "/", so callers append a child
     * name to form an updateChildren key. Example: with device root "r" and user id "u",
     * getUserPath()+"na" is "r/u/na".
     */
    private static String getUserPath() {
        return DatabasePaths.getDeviceRoot()+"/"+UserSession.getUserId()+"/";
    }

    /**
     * notifyPending goes out first, so listeners know a write is in progress. Both name paths are
     * written in one updateChildren, so the device node and the chat user entry change together.
     * Exactly one outcome is reported: callback when it is given, otherwise finishWrite, which
     * broadcasts onSyncFinished.
     */
    public static void updateName(final Context context, final String padreName, final SyncCallback callback) {
        try {
            // Broadcast before the write starts, so when no callback is given, onSyncStarted comes
            // before the matching onSyncFinished. It is sent even when a callback is given.
            notifyPending();
            final Map params = new HashMap();
            // Device-side copy of the name, at the user's own "na" child; valueListener reads this
            // same child back into SettingsStore.
            params.put(getUserPath()+"na", padreName);
            // The chat user's name path is used as a map key next to the device path. The name is
            // stored under two separate trees, so a change must update both.
            params.put(com.pelrelio.familychat.service.DatabasePaths.getNamePath(UserSession.getUserId()), padreName);
            // The listeners run later, when the server answers; updateName itself returns right
            // after starting the write.
            FirebaseDatabase.getInstance().getReference().updateChildren(params).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The local name is set only after the server accepted the write. If a
                            // subscription is active, valueListener also stores the same value
                            // when the changed "na" child arrives.
                            SettingsStore.getInstance(context).setPadreNombre(padreName);
                            // With a callback, only the caller hears the outcome; the
                            // onSyncFinished broadcast is used only when callback is null.
                            if (callback != null) {
                                callback.onSuccess();
                            } else {
                                finishWrite();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Failure follows the same split. SettingsStore is not touched on this
                            // path, so the stored name keeps its previous value.
                            if (callback != null) {
                                callback.onFailure();
                            } else {
                                finishWrite();
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception before the write starts, for example while building a path, is reported
            // the same way as a rejected write, so the caller is still told of the failure.
            if (callback != null) {
                callback.onFailure();
            } else {
                finishWrite();
            }
        }
    }

    /**
     * Removes listener and, when none remain, detaches valueListener and clears databaseRef.
     * Removing a listener that is not registered leaves the list unchanged, but if the list is
     * already empty the detach step still runs.
     */
    public static void unsubscribe(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                // After the detach, snapshots stop arriving here, and this code writes nothing to
                // PhoneList or SettingsStore until a new subscribe attaches again.
                if (listeners.size() == 0 && databaseRef != null) {
                    databaseRef.removeEventListener(valueListener);
                    // Clearing the field is what lets the next subscribe rebuild the reference
                    // with the user id that is current at that time.
                    databaseRef = null;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Borra los datos bajo la ruta base (solo en modo demo).
     */
    public static void clearDevices(Context context, final CloudCalls.ResultCallback callback) {
        // Outside demo mode it returns without writing or calling callback. Exceptions thrown
        // before the write starts are dropped without calling callback.
        try {
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            boolean isDemoDevice = settingsStore.isDemo();

            if (isDemoDevice) {
                // HashMap is used because it accepts the null value put below.
                final Map params = new HashMap();

                // updateChildren treats a null value as a delete of that path, so this single
                // entry removes everything under the location DatabasePaths.resolvePath returns
                // for this argument.
                params.put(DatabasePaths.resolvePath(""), null);
                // The update is applied as a whole, so on failure nothing under that location was
                // removed; either way callback hears the result once the server answers, on the
                // main thread.
                FirebaseDatabase.getInstance().getReference().updateChildren(params).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        callback.onSuccess();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure();
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

}
