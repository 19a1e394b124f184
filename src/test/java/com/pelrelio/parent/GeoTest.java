/*
 * Robolectric tests that open each geo screen through the geo menu and check both the views and
 * the in-memory database. setUp seeds one parent account linked to a new child serial, mirrors the
 * login into SettingsStore and starts the sync manager, which selects that child. The helpers
 * write a node and then idle the main looper, start activities and record their controllers, tap
 * menu rows, the map and dialogs, and pass activity results back by hand. tearDown destroys every
 * recorded activity in reverse order, then logs out. The tests cover paged location history,
 * compass places, safe zones and follow-me.
 */
package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.pelrelio.blabloo.R;
import com.pelrelio.parent.geo.BrujulaActivity;
import com.pelrelio.parent.geo.GeoActivity;
import com.pelrelio.parent.geo.GeoItem;
import com.pelrelio.parent.geo.GeoMarcarSitiosActivity;
import com.pelrelio.parent.geo.GeoMarcarZonas;
import com.pelrelio.parent.geo.GeoMenuListActivity;
import com.pelrelio.parent.geo.GeoVigilame;
import com.pelrelio.parent.geo.GestionarSitiosActivity;
import com.pelrelio.parent.geo.ZonasSeguras;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Location, compass places, safe zones and follow-me, reached from the geo menu of the selected child. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    /**
     * This must be the same address that signIn and SettingsStore.setAccountName receive, so the
     * seeded parent entry belongs to the signed-in account.
     */
    private static final String MAIL = "luis@example.com";
    /**
     * JUnit builds a new GeoTest instance for each test, so only a static counter can keep growing
     * across tests; for example, the first setUp gives "bgeo0" followed by the fixed tail.
     */
    private static int next = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records controllers in launch order, so that tearDown can close the screens that were opened
     * last before the screens that opened them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private String serial;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        // A distinct child per test, so no sync class still watches an earlier test's node.
        serial = "bgeo" + (next++) + "23456789abcdef0123456789abcdef";
        // The returned uid keys both the parent's dp node and its entry under the parents root.
        String uid = FreshProcess.signIn(MAIL, "1234");
        // The parent's profile, with a name and a de link to the child serial. It is followed by
        // the child's device record and by an admin parent entry under Backend.PARENTS_ROOT.
        db("dp/" + uid + "/na", "Luis");
        db("dp/" + uid + "/de/" + serial, 1);
        Map<String, Object> device = new HashMap<>();
        device.put("uid", "kid1");
        device.put("na", "Ana");
        db("de/" + serial, device);
        Map<String, Object> parent = new HashMap<>();
        parent.put("email", MAIL);
        parent.put("admin", 1);
        parent.put("order", 0);
        db(Backend.PARENTS_ROOT + "/" + serial + "/" + uid, parent);
        // Mirrors what a login leaves in SettingsStore: the account, the PIN, the parent's name
        // and the selected child number.
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setPadreNombre("Luis");
        settings.setChildNumber(serial);
        // What the main menu leaves: the sync manager running (it lists the child and selects it),
        // and what RemoteSync stored from the child's apps: the safe-zones and compass apps exist.
        ChatSyncManager.startJobService(app);
        // Runs the sync manager's posted work before any screen opens, so PhoneList.SELECTED
        // already holds this serial.
        ShadowLooper.idleMainLooper();
        settings.setZsExists(serial, true);
        settings.setCompassExists(serial, true);
    }

    @After
    public void tearDown() {
        // Controllers that are already destroyed are skipped, so no lifecycle is driven a second
        // time.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Logs out and drains the looper so that nothing posted by this test runs during the next
        // setUp.
        UserSession.logout();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each write is followed by an idle, so any listeners on the path have seen the new value
     * before the next line asserts anything.
     */
    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the stored value at once. Whole numbers come back as Long, which is why the tests
     * compare them with 1L.
     */
    private static Object at(String path) {
        return FirebaseDatabase.getSnapshotNow(path).getValue();
    }

    /** A node the child's phone writes: la, lo and the given key/value pairs. */
    private static Map<String, Object> point(double la, double lo, Object... more) {
        // Extra arguments are read in pairs, a String key followed by its value. For example,
        // point(40.1, -3.1, "na", "Casa", "ac", true) gives la, lo, na and ac.
        Map<String, Object> m = new HashMap<>();
        m.put("la", la);
        m.put("lo", lo);
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // When an intent is given, it must name cls, so a screen that launches the wrong activity
        // fails here. A null intent is used only for the geo menu.
        if (intent != null) assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The controller is recorded
        // so that tearDown can close the activity.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        settle();
        return c.get();
    }

    /** Runs the main looper, giving background loads (AsyncTask) time to post their results. */
    private static void settle() {
        // Alternates an idle with a 20 ms sleep ten times, so work that finishes off the main
        // thread can post its results. The last idle runs whatever was posted during the final
        // sleep.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(ListView list) {
        // Gives up after 100 settle rounds. If the list is still empty, the caller's count
        // assertion is what fails.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) settle();
    }

    /** The geo menu as the main menu opens it; a tap on the row with the given text. */
    private <T extends Activity> T fromMenu(int row, Class<T> cls) {
        GeoMenuListActivity menu = start(GeoMenuListActivity.class, null);
        ListView list = menu.findViewById(R.id.lista);
        // Rows are found by comparing their text with the string resource, not by position; if
        // several rows match, the last one is used.
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((com.pelrelio.parent.adapters.Elementos) list.getItemAtPosition(i)).getText().equals(menu.getString(row))) pos = i;
        }
        // The tap makes the menu start the next screen. That intent is then handed to start, which
        // checks that it targets cls.
        list.performItemClick(null, pos, pos);
        return start(cls, shadowOf(menu).getNextStartedActivity());
    }

    private static GoogleMap mapOf(AppCompatActivity a) {
        // A one-element array carries the map out of the anonymous callback. The result stays null
        // if the callback has not run by the idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** A finger tap on the map view, off its centre. */
    private static void tapMap(AppCompatActivity a) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The tap point is 70% of the width and 30% of the height; on a 1000×800 view that is
        // (700, 240).
        float x = v.getWidth() * 0.7f, y = v.getHeight() * 0.3f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, read as a tap rather than a
        // drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void type(String text) {
        // Acts on whichever dialog was shown last, so it must be called right after the step that
        // opens the name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nuevoRegistro)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The result the child screen finished with, handed back to the screen that asked for it. */
    private static Intent returnResult(Activity from, Activity to, Intent asked) {
        // The screen must already be finishing with RESULT_OK. Its data is then delivered to the
        // caller against the same intent that was started for result.
        assertTrue(from.isFinishing());
        Intent data = shadowOf(from).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        shadowOf(to).receiveResult(asked, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return data;
    }

    @Test
    public void locationHistoryIsPagedByFourAndATappedEntryGetsTheMarker() {
        for (int i = 1; i <= 5; i++) {
            // Five entries, keyed ...01 to ...05, with latitude 40.0 + i/100. For example, i = 3
            // gives 40.03 and "Calle 3".
            db("po/" + serial + "/lc/2024050112000" + i, point(40.0 + i / 100.0, -3.0, "ad", "Calle " + i));
        }
        GeoActivity geo = fromMenu(R.string.geolocalizer, GeoActivity.class);
        assertEquals(serial, PhoneList.SELECTED);
        TextView pages = geo.findViewById(R.id.numPaginas);
        ListView list = geo.findViewById(R.id.listaMaps);
        waitFor(list);
        // Five entries at four per page make two pages: the first page holds 4 rows and the second
        // holds 1.
        assertEquals("1/2", pages.getText().toString());
        assertEquals(4, list.getCount());
        // Newest first: the page's first entry is marked on the map.
        assertTrue(((GeoItem) list.getItemAtPosition(0)).getName().endsWith(":05"));
        GoogleMap map = mapOf(geo);
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(40.05, markers.get(0).getPosition().latitude, 1e-9);

        click(geo, R.id.next);
        assertEquals("2/2", pages.getText().toString());
        assertEquals(1, list.getCount());
        // On the last page the next button is disabled.
        assertFalse(geo.findViewById(R.id.next).isEnabled());
        click(geo, R.id.first);
        assertEquals("1/2", pages.getText().toString());

        // Back on page 1, row 2 is the third-newest entry (key ...03). The existing marker is
        // replaced at 40.03 rather than a second one being added.
        list.performItemClick(null, 2, 2);
        markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(40.03, markers.get(0).getPosition().latitude, 1e-9);
        assertTrue(text(geo, R.id.btnInfo).startsWith("Lat: 40"));

        shadowOf(geo).clickMenuItem(R.id.mnuMapa);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void compassIsTurnedOnThePlaceChosenAndANewSiteMarkedAndNamed() {
        // Two places, of which only place 1 is active. With ac at 0 the compass is off, so the
        // place spinner starts disabled.
        db("zc/" + serial + "/si/1", point(40.1, -3.1, "na", "Casa", "ac", true));
        db("zc/" + serial + "/si/2", point(40.2, -3.2, "na", "Cole", "ac", false));
        db("zc/" + serial + "/ac", 0);
        BrujulaActivity compass = fromMenu(R.string.brujula, BrujulaActivity.class);
        Spinner spinner = compass.findViewById(R.id.spinnerven);
        assertEquals(2, spinner.getCount());
        assertFalse(spinner.isEnabled());

        shadowOf(compass).clickMenuItem(R.id.mnuActivar);
        // Switching the compass on writes 1 to ac and enables the spinner.
        assertEquals(1L, at("zc/" + serial + "/ac"));
        assertTrue(spinner.isEnabled());
        // Choosing spinner item 1 makes place 2 active and clears place 1's flag, leaving a single
        // active place.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(true, at("zc/" + serial + "/si/2/ac"));
        assertEquals(false, at("zc/" + serial + "/si/1/ac"));

        ListView rows = compass.findViewById(R.id.lista);
        // Row 0 opens site management for a result. Its list shows the two places plus the row at
        // position 0, which opens the marking screen.
        rows.performItemClick(null, 0, 0);
        Intent manage = shadowOf(compass).getNextStartedActivityForResult().intent;
        GestionarSitiosActivity sites = start(GestionarSitiosActivity.class, manage);
        ListView siteRows = sites.findViewById(R.id.lista);
        assertEquals(3, siteRows.getCount());
        siteRows.performItemClick(null, 0, 0);
        Intent add = shadowOf(sites).getNextStartedActivityForResult().intent;
        GeoMarcarSitiosActivity mark = start(GeoMarcarSitiosActivity.class, add);
        // A tap on the map places one marker, and typing a name saves the site.
        tapMap(mark);
        assertEquals(1, mapOf(mark).getMarkers().size());
        type("Parque");
        Intent data = returnResult(mark, sites, add);
        // resultop 0 comes back with the result. The site is stored under si/3, the key after 1
        // and 2, at the camera target's latitude, and the list grows to 4.
        assertEquals(0, data.getIntExtra("resultop", -1));
        DataSnapshot site = FirebaseDatabase.getSnapshotNow("zc/" + serial + "/si/3");
        assertEquals("Parque", site.child("na").getValue());
        assertEquals(mapOf(mark).getCameraPosition().target.latitude, ((Number) site.child("la").getValue()).doubleValue(), 1e-9);
        assertEquals(4, siteRows.getCount());

        // Leaving with RESULT_CANCELED still leaves the spinner holding three places, including
        // the site just added.
        sites.onBackPressed();
        shadowOf(compass).receiveResult(manage, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, spinner.getCount());
    }

    @Test
    public void aSafeZoneIsDrawnSizedNamedAndSavedBesideTheChildsOne() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The child's own zone, at index 0, with a radius of 150.
        Map<String, Object> school = point(40.2, -3.2, "na", "Cole", "ra", 150);
        db("zc/" + serial + "/zs/0", school);
        ZonasSeguras zones = fromMenu(R.string.zonasseguras, ZonasSeguras.class);
        ListView rows = zones.findViewById(R.id.lista);
        // One stored zone plus the row at position 0, which opens the drawing screen.
        assertEquals(2, rows.getCount());
        rows.performItemClick(null, 0, 0);
        Intent add = shadowOf(zones).getNextStartedActivityForResult().intent;
        GeoMarcarZonas draw = start(GeoMarcarZonas.class, add);
        // The save button stays hidden until a zone has been drawn.
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.btnGuardar).getVisibility());

        tapMap(draw);
        GoogleMap map = mapOf(draw);
        // The first tap draws a circle of radius 200.
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);
        click(draw, R.id.btnRedibujar);
        assertEquals("250M", text(draw, R.id.btnRadio));
        // The radius dialog's first option must fit on one line. Picking option 3 and then
        // pressing btn_draw_State sets the label to 150M.
        shadowOf(draw).clickMenuItem(R.id.mnuMetros);
        ListView steps = ShadowDialog.getLatestDialog().findViewById(R.id.listaOpc);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((TextView) steps.getChildAt(0).findViewById(R.id.txtOpc2)).getLineCount());
        steps.performItemClick(null, 3, 3);
        click(draw, R.id.btn_draw_State);
        assertEquals("150M", text(draw, R.id.btnRadio));
        click(draw, R.id.btnGuardar);
        type("Parque");
        returnResult(draw, zones, add);

        // The child's zone 0 is left untouched. The new zone is saved at index 1 with a radius of
        // 150, and the list grows to 3.
        assertEquals("Cole", at("zc/" + serial + "/zs/0/na"));
        DataSnapshot zone = FirebaseDatabase.getSnapshotNow("zc/" + serial + "/zs/1");
        assertEquals("Parque", zone.child("na").getValue());
        assertEquals(150.0, ((Number) zone.child("ra").getValue()).doubleValue(), 0);
        assertEquals(3, rows.getCount());
        // Row 2 is the new zone. Opening it shows 150M, and a fresh tap redraws it at 200M.
        rows.performItemClick(null, 2, 2);
        GeoMarcarZonas edit = start(GeoMarcarZonas.class, shadowOf(zones).getNextStartedActivityForResult().intent);
        assertEquals("150M", text(edit, R.id.btnRadio));
        tapMap(edit);
        assertEquals("200M", text(edit, R.id.btnRadio));
        // Switching to the satellite map keeps the zone just drawn.
        shadowOf(edit).clickMenuItem(R.id.mnuMapa);
        assertEquals("200M", text(edit, R.id.btnRadio));
    }

    @Test
    public void followMeShowsTheNewestPositionAndIsSwitchedOn() {
        // Follow-me starts off (fm 0), with a single reported position keyed ...120000.
        db("po/" + serial + "/fm", 0);
        db("po/" + serial + "/lc/20240501120000", point(40.1, -3.1, "ad", "Calle 1"));
        GeoVigilame follow = fromMenu(R.string.sigueme, GeoVigilame.class);
        GoogleMap map = mapOf(follow);
        assertEquals(40.1, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The first line of btnInfo ends in ":00", matching the last digits of that key.
        assertTrue(text(follow, R.id.btnInfo).split("\n")[0].endsWith(":00"));

        // The menu item writes 1 to fm and shows as checked in the toolbar.
        shadowOf(follow).clickMenuItem(R.id.mnuActivar);
        ShadowLooper.idleMainLooper();
        assertEquals(1L, at("po/" + serial + "/fm"));
        Toolbar bar = follow.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.mnuActivar).isChecked());

        // The child's phone reports a newer position: the marker follows it.
        db("po/" + serial + "/lc/20240501121500", point(40.3, -3.3, "ad", "Calle 2"));
        assertEquals(1, map.getMarkers().size());
        assertEquals(40.3, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void theCompassCannotBeTurnedOnWithoutAPlace() {
        // This test stores no places, so switching on writes nothing: ac stays absent,
        // SettingsStore stays inactive and the spinner stays disabled.
        BrujulaActivity compass = fromMenu(R.string.brujula, BrujulaActivity.class);
        shadowOf(compass).clickMenuItem(R.id.mnuActivar);
        assertFalse(FirebaseDatabase.getSnapshotNow("zc/" + serial + "/ac").exists());
        assertFalse(SettingsStore.getInstance(app).isCompassActive(serial));
        assertFalse(compass.findViewById(R.id.spinnerven).isEnabled());
    }

    @Test
    public void aSiteNamedParentActivationIsRefusedAndTheMapStillTakesTaps() {
        // With location allowed, the screen builds its location client, which has not connected
        // when the screen is left.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BrujulaActivity compass = fromMenu(R.string.brujula, BrujulaActivity.class);
        ((ListView) compass.findViewById(R.id.lista)).performItemClick(null, 0, 0);
        GestionarSitiosActivity sites = start(GestionarSitiosActivity.class,
                shadowOf(compass).getNextStartedActivityForResult().intent);
        ((ListView) sites.findViewById(R.id.lista)).performItemClick(null, 0, 0);
        GeoMarcarSitiosActivity mark = start(GeoMarcarSitiosActivity.class,
                shadowOf(sites).getNextStartedActivityForResult().intent);
        // The first tap opens a name dialog; the reference is kept to show that the next tap opens
        // a different dialog.
        tapMap(mark);
        Dialog first = ShadowDialog.getLatestDialog();
        // The name "parentactivation" is refused. The dialog closes, the screen stays open and no
        // marker remains, yet another tap still opens a new dialog, and "Casa" is accepted and
        // finishes the screen.
        type("parentactivation");
        assertFalse(mark.isFinishing());
        assertFalse(first.isShowing());
        assertTrue(mapOf(mark).getMarkers().isEmpty());
        tapMap(mark);
        assertTrue(ShadowDialog.getLatestDialog() != first);
        type("Casa");
        assertTrue(mark.isFinishing());
    }
}
