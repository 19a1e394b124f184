/*
 * Drives the parent app's main menu, its device-selection dialog and the device list screen under
 * Robolectric. setUp fills the database as a finished registration would leave it: one signed-in
 * parent, one linked child device, and settings naming that child as selected. Each helper writes
 * database nodes or starts an activity, then idles the main looper so posted work has run before
 * assertions read views, the selected phone or database snapshots. Every activity started goes
 * into started, which tearDown walks in start order to pause, stop and destroy before logging the
 * session out. deviceList assumes the main menu is the first entry in started, because it pauses
 * that controller while the device list is on top.
 */
package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.google.zxing.client.android.CaptureActivity;
import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.sync.PhoneData;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main menu and the child device screens, started in the state a finished registration leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private static final String MAIL = "luis@example.com";
    private static final String CODE2 = "b1111111111111111222222222222222f";
    /**
     * serial is the transformed form of a raw code and is the key the child's nodes are written
     * under; CODE2 stays raw because scan hands it to the app as a scanner result, and the linking
     * test expects the app to turn it into serial2.
     */
    private final String serial = DurationOptions.transformCode("b0123456789abcdef0123456789abcdef");
    private final String serial2 = DurationOptions.transformCode(CODE2);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller made by start, in start order, so index 0 is the first activity a
     * test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches settings or the database; signIn returns the uid that every
        // dp path below is built from.
        FreshProcess.start();
        // No image cache bound to an earlier test's application either (it would switch
        // SettingsStore to that application's file).
        clear(ImageCache.class, "appContext", "prefs");
        uid = FreshProcess.signIn(MAIL, "1234");
        db("dp/" + uid + "/na", "Luis");
        childPhone(serial, "Ana");
        // Admin value 1 is the rights value under which the first test expects nine menu options.
        link(serial, 1);
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setPadreNombre("Luis");
        // The main menu reads this stored child on start, which the first test checks through
        // PhoneList.SELECTED.
        settings.setChildNumber(serial);
    }

    @After
    public void tearDown() {
        // Ends every activity a test started, in the order they were started, so none outlive the
        // test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        UserSession.logout();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets each named static field of cls to null through reflection; a name that is not declared
     * throws NoSuchFieldException, and an instance field makes set(null, ...) throw because there
     * is no object to write to.
     */
    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * setValue is not awaited here; anything that depends on the write is read only after the main
     * looper has been idled.
     */
    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The child's phone writes its device node. */
    private void childPhone(String s, String name) {
        Map<String, Object> device = new HashMap<>();
        // The child uid is "kid" plus the serial's second character, so two serials that share
        // that character would share a uid.
        device.put("uid", "kid" + s.charAt(1));
        device.put("na", name);
        db("de/" + s, device);
    }

    /** What reg_device records: the parent's device entry and the backend's parent record. */
    private void link(String s, int admin) {
        // A dp device entry of 1 is the same value the QR linking test expects the app to write.
        db("dp/" + uid + "/de/" + s, 1);
        Map<String, Object> parent = new HashMap<>();
        parent.put("email", MAIL);
        parent.put("admin", admin);
        parent.put("order", 0);
        // Each parent record lives under PARENTS_ROOT/serial/parent uid, and its admin value is
        // what the menu filters its options by.
        db(Backend.PARENTS_ROOT + "/" + s + "/" + uid, parent);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // controller is kept so tearDown can end it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        // Runs what the activity posted while starting, so its lists and grids are filled before
        // the caller reads them.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private Main2Activity mainMenu() {
        return start(Main2Activity.class, null);
    }

    private static List<String> options(Main2Activity a) {
        GridView grid = a.findViewById(R.id.listGrid);
        List<String> titles = new ArrayList<>();
        // Each grid item must be a MainOption; titles come back in grid order, so indexOf on them
        // yields a position for performItemClick.
        for (int i = 0; i < grid.getCount(); i++) titles.add(((MainOption) grid.getItemAtPosition(i)).getTitle());
        return titles;
    }

    private static void tapDevice(ListView list, String s) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose serial matches is clicked; if nothing matches, nothing is clicked
            // and nothing fails here, so the caller's assertions catch it.
            if (((PhoneData) list.getItemAtPosition(i)).getSnumber().equals(s)) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void type(String text) {
        // Uses the newest dialog, so it must be called while the name prompt is the latest dialog
        // shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nuevoRegistro)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ElegirDispositivo deviceList(Main2Activity a) {
        // Choosing the menu item only records the intent; the next two lines do what Android would
        // do. The first controller is paused as the menu goes behind the new screen, and
        // topBarDialogAndDeviceListChooseTheChild later resumes it so the menu rereads the
        // selection.
        shadowOf(a).clickMenuItem(R.id.mnuSnumber);
        started.get(0).pause();
        return start(ElegirDispositivo.class, shadowOf(a).getNextStartedActivity());
    }

    private void scan(ElegirDispositivo e, String code) {
        // The add button opens a dialog whose OK asks for the scanner; the for-result intent is
        // checked to target CaptureActivity and is then answered as if the scanner had read code,
        // under the "codeqr" extra.
        e.findViewById(R.id.btn_item_float_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent scanner = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(e).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
    }

    @Test
    public void mainMenuShowsTheOptionsByRightsOpensThemRefreshesAndExitsOnSecondBack() throws Exception {
        Main2Activity a = mainMenu();
        // On start the menu copies the stored child into PhoneList.SELECTED.
        assertEquals(serial, PhoneList.SELECTED);
        List<String> shown = options(a);
        // With admin 1, nine options show; the internet filter option stays hidden while the child
        // has not reported the browser app.
        assertEquals(9, shown.size());
        assertTrue(shown.contains(a.getString(R.string.listentome)));
        assertTrue(shown.contains(a.getString(R.string.configuracion)));
        assertTrue(shown.contains(a.getString(R.string.ajustesavanzados)));
        assertFalse(shown.contains(a.getString(R.string.filtroint)));

        GridView grid = a.findViewById(R.id.listGrid);
        int apps = shown.indexOf(a.getString(R.string.apps));
        grid.performItemClick(null, apps, apps);
        // The click only records an intent under Robolectric, so just the target class name is
        // checked.
        assertEquals(ActivityApps.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The child's phone reports the browser; pulling to refresh rebuilds the grid with the filter.
        Map<String, Object> browser = new HashMap<>();
        browser.put("pn", "com.pelrelio.blabloobrowser");
        browser.put("de", "Browser");
        db("ap/" + serial + "/com_pelrelio_blabloobrowser", browser);
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipeRefreshLayoutGrid);
        refresh.setRefreshing(true);
        // SwipeRefreshLayout calls its listener only for a pull gesture, and setRefreshing(true)
        // alone does not call it, so the private mListener field is read and invoked directly; if
        // the library renamed that field, getDeclaredField would throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShadowLooper.idleMainLooper();
        assertTrue(options(a).contains(a.getString(R.string.filtroint)));
        // The refresh handler must turn the spinner off once the grid is rebuilt.
        assertFalse(refresh.isRefreshing());

        // The first back press only warns with a toast; the second, with no clock time between
        // them, finishes the activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.dosvecessalir), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void topBarDialogAndDeviceListChooseTheChild() {
        childPhone(serial2, "Pepe");
        // 2 | 16 is 18, a narrower rights value than the first child's 1; with it the menu is
        // expected to show four options instead of nine.
        link(serial2, 2 | 16);
        Main2Activity a = mainMenu();
        a.findViewById(R.id.bar_top_infoview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceSelectDialog);
        ListView devices = dialog.findViewById(R.id.listaDisp);
        assertEquals(2, devices.getCount());
        tapDevice(devices, serial2);
        // Tapping a child stores it as selected and closes the dialog, and the grid is rebuilt at
        // once for that child's rights.
        assertEquals(serial2, SettingsStore.getInstance(app).getChildNumber());
        assertFalse(dialog.isShowing());
        // This parent may only give orders and manage apps on the second child.
        List<String> shown = options(a);
        assertEquals(4, shown.size());
        assertTrue(shown.contains(a.getString(R.string.apps)));
        assertFalse(shown.contains(a.getString(R.string.configuracion)));

        ElegirDispositivo e = deviceList(a);
        ListView list = e.findViewById(R.id.listaDisp);
        assertEquals(2, list.getCount());
        tapDevice(list, serial);
        // The device list screen finishes itself once a child is chosen.
        assertEquals(serial, PhoneList.SELECTED);
        assertTrue(e.isFinishing());
        // Resuming the paused menu makes it read the selection made on the other screen, so the
        // grid goes back to nine options for the first child.
        started.get(0).resume();
        ShadowLooper.idleMainLooper();
        assertEquals(9, options(a).size());
    }

    @Test
    public void linkingAChildByItsQrCodeSelectsItAndTheParentNamesIt() {
        // The child's phone has not been given a name.
        db("de/" + serial2 + "/uid", "kid2");
        ElegirDispositivo e = deviceList(mainMenu());
        scan(e, CODE2);
        ShadowLooper.idleMainLooper();
        // The database hands back whole numbers as Long, hence 1L; linking writes the dp device
        // entry and selects the new child.
        assertEquals(1L, FirebaseDatabase.getSnapshotNow("dp/" + uid + "/de/" + serial2).getValue());
        assertEquals(serial2, PhoneList.SELECTED);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo);
        // The newest dialog is the name prompt, titled with the usernamehijo string.
        assertEquals(e.getString(R.string.usernamehijo), title.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type("Pepe");
        // The typed name is stored both in the device node and in local settings, and the list
        // then shows both children.
        assertEquals("Pepe", FirebaseDatabase.getSnapshotNow("de/" + serial2 + "/na").getValue());
        assertEquals("Pepe", SettingsStore.getInstance(app).getChildName(serial2));
        assertEquals(2, ((ListView) e.findViewById(R.id.listaDisp)).getCount());
    }

    @Test
    public void aWrongQrCodeOrAnUnknownChildIsNotLinked() {
        ElegirDispositivo e = deviceList(mainMenu());
        scan(e, "not-a-code");
        // A code that does not parse never reaches the step that shows a progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        scan(e, CODE2);
        ShadowLooper.idleMainLooper();
        // CODE2 is well formed, but setUp wrote no de node for serial2 here, so the lookup runs,
        // its progress dialog is closed, nothing is linked and the selection stays on the first
        // child.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(FirebaseDatabase.getSnapshotNow("dp/" + uid + "/de/" + serial2).exists());
        assertEquals(serial, PhoneList.SELECTED);
    }
}
