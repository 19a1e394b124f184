/*
 * Drives the calls and device settings screens from the main menu with Robolectric, seeding a
 * signed-in parent who is admin of one child, then checks what each screen writes to the child's
 * database paths or to SettingsStore. Screens are reached by tapping tiles and rows, and each
 * recorded intent is started through start, which first checks its target class. Mode pickers
 * return a result that chooseMode hands back to the calls hub. The calls-service test compiles and
 * loads a local HTTP server at run time and polls the main looper for Volley's answers. tearDown
 * destroys every started activity, then logs out.
 */
package com.pelrelio.parent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.calls.*;
import com.pelrelio.parent.conf.*;
import com.pelrelio.sync.UserSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.internal.bytecode.SandboxClassLoader;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

/** Calls and device settings, reached from the main menu in the state a finished registration leaves. */
@RunWith(RobolectricTestRunner.class)
public class CallsConfTest {
    private static final String MAIL = "luis@example.com";
    /**
     * Output directory of compileCallsService; static, so compiling and adding it to the sandbox
     * loader happen once for tests sharing this class.
     */
    private static File compiled;
    private final String serial = DurationOptions.transformCode("b0123456789abcdef0123456789abcdef");
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The application's SettingsStore, kept to assert on call modes stored on this phone.
     */
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        String uid = FreshProcess.signIn(MAIL, "1234");
        // Seeds the child's name, the parent-to-device link and, under Backend.PARENTS_ROOT, the
        // parent's email with an admin flag.
        db("de/" + serial + "/na", "Ana");
        db("dp/" + uid + "/de/" + serial, 1);
        db(Backend.PARENTS_ROOT + "/" + serial + "/" + uid + "/email", MAIL);
        db(Backend.PARENTS_ROOT + "/" + serial + "/" + uid + "/admin", 1);
        settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setAccountName(MAIL);
        // setChildNumber makes serial the current child, whose co, in, ou and ll paths the screens
        // use.
        settings.setChildNumber(serial);
        // Granted up front so contact picking and calling proceed without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    @After
    public void tearDown() {
        // All activities are destroyed before logout, and the idle runs whatever they posted.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        UserSession.logout();
        ShadowLooper.idleMainLooper();
    }

    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static Object dbValue(String path) {
        return FirebaseDatabase.getSnapshotNow(path).getValue();
    }

    /** The child's setting as written for its phone. */
    private Object co(String key) {
        // Reads a setting under co for the child; numbers come back as Long.
        return dbValue("co/" + serial + "/" + key);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The intent must be non-null and name cls, so a tap that started nothing or the wrong
        // screen fails here before setup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Main menu -> the tile with this label -> the screen it starts. */
    private <T extends Activity> T fromMainMenu(int label, Class<T> cls) {
        Main2Activity m = start(Main2Activity.class, new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        GridView grid = m.findViewById(R.id.listGrid);
        for (int i = 0; i < grid.getCount(); i++) {
            // Taps every tile whose title equals the label; with no match nothing is started and
            // start fails on the null intent.
            if (((MainOption) grid.getItemAtPosition(i)).getTitle().equals(m.getString(label))) tap(grid, i);
        }
        return start(cls, shadowOf(m).getNextStartedActivity());
    }

    /** Calls hub -> its row -> the screen it starts. */
    private <T extends Activity> T fromCallsMenu(int row, Class<T> cls) {
        MenuCallActivity menu = fromMainMenu(R.string.llamadas, MenuCallActivity.class);
        // Rows used by the tests: 2 opens the call history, 3 the number lists and 5 the call
        // configuration.
        tap(menu.findViewById(R.id.lista), row);
        return start(cls, shadowOf(menu).getNextStartedActivity());
    }

    private static int row(AdapterView<?> list, String label) {
        int i = 0;
        while (!((Elementos) list.getItemAtPosition(i)).getTitle().equals(label)) i++;
        return i;
    }

    private static void tap(AdapterView<?> list, int i) {
        // Passes no view and uses the position as id, which suits listeners that read only the
        // position.
        list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean shownOn(AdapterView<?> list, int i) {
        // Renders a fresh row and reads its activated state, the mark the screens use for the
        // chosen entry.
        return list.getAdapter().getView(i, null, list).isActivated();
    }

    /** Picks a mode in the screen a calls-hub row started and hands its result back to the hub. */
    private void chooseMode(MenuCallActivity menu, int menuRow, Class<? extends Activity> cls, int mode) {
        tap(menu.findViewById(R.id.lista), menuRow);
        // The hub starts the picker for a result; Robolectric does not deliver results between
        // separate controllers, so the picker's result code and intent are handed to the hub with
        // receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        Activity modes = start(cls, asked.intent);
        ListView list = modes.findViewById(R.id.lista);
        tap(list, row(list, modes.getString(mode)));
        // The picker finishes after the tap, with work the click posts given 300 ms to run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(modes.isFinishing());
        shadowOf(menu).receiveResult(asked.intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callModesChosenInTheHubReachTheChildAndShowAsChosen() {
        MenuCallActivity menu = fromMainMenu(R.string.llamadas, MenuCallActivity.class);
        ListView rows = menu.findViewById(R.id.lista);
        // The hub lists six rows.
        assertEquals(6, rows.getCount());
        // Blocking incoming calls outside the white list writes 2 to co in; allowing all outgoing
        // calls writes 1 to co ou.
        chooseMode(menu, 0, ConfLlamadasEnt.class, R.string.bloquewhitelistent);
        assertEquals(2L, co("in"));
        chooseMode(menu, 1, ConfLlamadasSal.class, R.string.permitirtodosal);
        assertEquals(1L, co("ou"));
        // The settings snapshot maps the mode back: reopened, the screen shows it chosen.
        tap(rows, 0);
        Activity again = start(ConfLlamadasEnt.class, shadowOf(menu).getNextStartedActivityForResult().intent);
        ListView list = again.findViewById(R.id.lista);
        assertTrue(shownOn(list, row(list, again.getString(R.string.bloquewhitelistent))));
        assertFalse(shownOn(list, 0));
    }

    /** The child's phone logs a call under its UTC time. */
    private void childCall(long hoursAgo, String number, String name, int type, int seconds) {
        // Keys are UTC yyyyMMddHHmmss, hoursAgo back from now; the name is written only when
        // given, and du holds the length in seconds.
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMddHHmmss");
        key.setTimeZone(TimeZone.getTimeZone("UTC"));
        String p = "ll/" + serial + "/" + key.format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L)) + "/";
        db(p + "nu", number);
        if (name != null) db(p + "na", name);
        db(p + "ty", type);
        db(p + "du", seconds);
    }

    private static ListView tab(int i) {
        // ActivityCallHistory keeps its pager in a static field, so tab reads the pager of the
        // history screen that set it last.
        Fragment f = ((FragmentPagerAdapter) ActivityCallHistory.viewPager.getAdapter()).getItem(i);
        return f.getView().findViewById(R.id.listaLlamadas);
    }

    private static String text(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** Picks an item of the context menu opened on a row. */
    private static void contextItem(Activity a, int id, final int position) {
        // Calls onMenuItemSelected with the context menu feature and an item whose menu info
        // reports position, as a long press on that row would; no row view is given.
        assertTrue(a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        }));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callHistoryShowsTheChildsCallsByTabCallsBackAndAddsToLists() {
        // Calls 1, 2 and 240 hours old; only the two recent ones appear on the first tab.
        childCall(1, "600111222", "Abuela", 1, 125);
        childCall(2, "600333444", null, 2, 30);
        childCall(240, "600999999", null, 3, 5);
        ActivityCallHistory history = fromCallsMenu(2, ActivityCallHistory.class);
        ListView calls = tab(0);
        assertEquals(2, calls.getCount());
        // A call with a stored name shows the name instead of the number, and 125 s is shown as 2
        // min 5 s.
        assertEquals("Abuela", text(calls, 0, R.id.txtAuxNum));
        assertEquals("2 min 5 s", text(calls, 0, R.id.txtHora));
        assertEquals("600333444", text(calls, 1, R.id.txtAuxNum));

        // Calling back starts ACTION_CALL with a tel: URI built from the row's number.
        contextItem(history, R.id.mnuLlamar, 0);
        Intent call = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600111222", call.getDataString());
        // Adding to the incoming white list writes in/serial/sh/0 and adding to the outgoing black
        // list writes ou/serial/lo/0, each the first entry of its list.
        contextItem(history, R.id.mnuAddToWhiteListEnt, 1);
        assertEquals("600333444", dbValue("in/" + serial + "/sh/0"));
        contextItem(history, R.id.mnuAddToBlackListSal, 0);
        assertEquals("600111222", dbValue("ou/" + serial + "/lo/0"));

        ActivityCallHistory.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Tab 2 holds only the type 2 call.
        assertEquals(1, tab(2).getCount());
        assertEquals("600333444", text(tab(2), 0, R.id.txtAuxNum));
    }

    /** The contacts app: contact 7 has one number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"data1"});
            if (a != null && a[0].equals("7")) c.addRow(new Object[]{"555-123"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens the add menu and taps row way of its list: 0 types a number, 1 picks a contact.
     */
    private static void addFrom(ActivityConfCall conf, int way) {
        assertTrue(shadowOf(conf).clickMenuItem(R.id.mnuAdd));
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.lv), way);
    }

    @Test
    public void numberListsAddATypedNumberAndAContactsAndDeleteMarkedOnes() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ActivityConfCall conf = fromCallsMenu(3, ActivityConfCall.class);
        Fragment white = null;
        // The white list is read from the CallModeZero fragment among those the activity holds.
        for (Fragment f : conf.getSupportFragmentManager().getFragments()) if (f instanceof CallModeZero) white = f;
        ListView list = white.getView().findViewById(R.id.listaBlancaLlamadas);
        assertEquals(0, list.getCount());

        addFrom(conf, 0);
        Dialog typing = ShadowDialog.getLatestDialog();
        ((TextView) typing.findViewById(R.id.nuevoRegistro)).setText(" 600555666 ");
        click(typing.findViewById(R.id.btnOk));
        // The typed number is stored trimmed.
        assertEquals("600555666", dbValue("in/" + serial + "/sh/0"));
        addFrom(conf, 1);
        // A contact pick result for contact 7 is handed back; its number 555-123 is stored as
        // 555123, without the dash.
        shadowOf(conf).receiveResult(shadowOf(conf).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        ShadowLooper.idleMainLooper();
        assertTrue(((List<?>) dbValue("in/" + serial + "/sh")).contains("555123"));
        assertEquals(2, list.getCount());

        Menu bar = ((Toolbar) conf.findViewById(R.id.toolbar)).getMenu();
        assertFalse(bar.findItem(R.id.mnuDelete).isVisible());
        // Row order is not fixed, so the row holding 600555666 is found first; selecting it shows
        // delete and hides add.
        tap(list, ((DataCall) list.getItemAtPosition(0)).getNumero().equals("600555666") ? 0 : 1);
        assertTrue(bar.findItem(R.id.mnuDelete).isVisible());
        assertFalse(bar.findItem(R.id.mnuAdd).isVisible());
        // Deleting the marked row after confirmation leaves only 555123 stored and one row shown.
        assertTrue(shadowOf(conf).clickMenuItem(R.id.mnuDelete));
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertEquals(Arrays.asList("555123"), dbValue("in/" + serial + "/sh"));
        assertEquals(1, list.getCount());
    }

    /**
     * The calls service stand-in, and for the sandbox the Apache HTTP interfaces Volley names:
     * android-all 35 lacks them, and unlike ART the JVM verifier needs them to link Volley.
     */
    private static File compileCallsService() throws Exception {
        if (compiled == null) {
            File out = Files.createTempDirectory("calls-server").toFile();
            List<String> args = new ArrayList<>(Arrays.asList("-d", out.getPath(), "stubs/calls-server/CallsConfigServer.java"));
            // Each name yields an empty interface in org.apache.http or a subpackage:
            // client.HttpClient gives HttpClient in org.apache.http.client, Header gives Header in
            // org.apache.http.
            for (String type : new String[]{"client.HttpClient", "StatusLine", "HttpEntity", "Header", "HttpResponse"}) {
                int dot = type.lastIndexOf('.');
                File src = new File(out, type.substring(dot + 1) + ".java");
                Files.write(src.toPath(), ("package org.apache.http" + (dot < 0 ? "" : "." + type.substring(0, dot))
                        + "; public interface " + type.substring(dot + 1) + " {}").getBytes());
                args.add(src.getPath());
            }
            // The system Java compiler returns 0 on success; addURL is protected, so it is reached
            // by reflection to append the classes to the sandbox loader that holds ConfLlamadas.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
            Method addUrl = SandboxClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addUrl.setAccessible(true);
            addUrl.invoke(ConfLlamadas.class.getClassLoader(), out.toURI().toURL());
            compiled = out;
        }
        return compiled;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Volley answers on its own threads; runs the main looper until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, before asserting the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void callConfigurationIsSavedToTheCallsServiceAndLoadedBack() throws Exception {
        URL[] dir = {compileCallsService().toURI().toURL()};
        // The server class is loaded under the platform loader, outside the sandbox; start(0)
        // takes a free port.
        ClassLoader loader = new URLClassLoader(dir, ClassLoader.getPlatformClassLoader());
        HttpServer server = (HttpServer) loader.loadClass("CallsConfigServer").getMethod("start", int.class).invoke(null, 0);
        try {
            settings.setCallsServer("http://127.0.0.1:" + server.getAddress().getPort());
            ConfLlamadas c = fromCallsMenu(5, ConfLlamadas.class);
            ListView incoming = c.findViewById(R.id.listaEntrantes), inRules = c.findViewById(R.id.listaEnt);
            ListView outRules = c.findViewById(R.id.listaSal);
            // Save stays disabled until a rule changes.
            assertFalse(c.getSaveMenuItem().isEnabled());
            tap(inRules, row(inRules, c.getString(R.string.bloquewhitelistent)));
            tap(outRules, row(outRules, c.getString(R.string.permitirtodosal)));
            assertTrue(c.getSaveMenuItem().isEnabled());
            assertTrue(shadowOf(c).clickMenuItem(R.id.mnuGuardar));
            confirm();
            // After the saved toast, save is disabled again and the server check value reads 7.
            await(() -> c.getString(R.string.mensajeguardar).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(c.getSaveMenuItem().isEnabled());
            assertEquals(7, settings.getCallsCheckServer());

            // Changed here only; loading brings back what the service holds.
            tap(inRules, row(inRules, c.getString(R.string.bloqueoblacklistent)));
            tap(incoming, 0);
            assertEquals(0, settings.getAllowCallsEnt(serial));
            assertEquals(View.GONE, inRules.getVisibility());
            assertTrue(shadowOf(c).clickMenuItem(R.id.mnuCargar));
            confirm();
            // Loading restores what the service holds: incoming allowed, white-list block on,
            // black list off, all outgoing allowed, and the incoming rules visible again.
            await(() -> settings.getAllowCallsEnt(serial) == 1);
            assertEquals(1, settings.getWhitelistBlockEnt(serial));
            assertEquals(0, settings.getBlacklistEntKey(serial));
            assertEquals(1, settings.getAllowAllSal(serial));
            assertEquals(View.VISIBLE, inRules.getVisibility());

            // A reply that is not the two settings, such as an error page, is a failed load.
            server.stop(0);
            // A new server on a free port answers every request with an HTML page and status 200.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] page = "<html>Service unavailable</html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            server.start();
            settings.setCallsServer("http://127.0.0.1:" + server.getAddress().getPort());
            assertTrue(shadowOf(c).clickMenuItem(R.id.mnuCargar));
            confirm();
            // That page is not the two settings, so the load shows errorconexion and leaves the
            // stored setting at 1.
            await(() -> c.getString(R.string.errorconexion).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, settings.getAllowCallsEnt(serial));
        } finally {
            // Stops whichever server is current, including the replacement one.
            server.stop(0);
        }
    }

    @Test
    public void deviceTilesVolumeAndMuteAreWrittenForTheChild() {
        ConfActivity conf = fromMainMenu(R.string.configuracion, ConfActivity.class);
        GridView grid = conf.findViewById(R.id.listaConfig);
        // The settings grid shows nine tiles.
        assertEquals(9, grid.getCount());
        int[] labels = {R.string.webcam, R.string.playstore, R.string.ajustes, R.string.bluetooth,
                R.string.configinternet, R.string.almacenamientoext, R.string.cablepc};
        String[] keys = {"ca", "mp", "se", "bl", "it", "ex", "ub"};
        // Each of the seven tiles starts shown as on; a tap writes 0 to its co key and shows it
        // off.
        for (int k = 0; k < keys.length; k++) {
            int i = row(grid, conf.getString(labels[k]));
            assertTrue(keys[k], shownOn(grid, i));
            tap(grid, i);
            assertEquals(keys[k], 0L, co(keys[k]));
            assertFalse(keys[k], shownOn(grid, i));
        }
        // Airplane mode asks first; the only way out of the notice is OK.
        int airplane = row(grid, conf.getString(R.string.modoavion));
        tap(grid, airplane);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice hides its cancel button, and OK writes 1 to co ai and marks the tile on.
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.btnCancel).getVisibility());
        click(notice.findViewById(R.id.btnOk));
        assertEquals(1L, co("ai"));
        assertTrue(shownOn(grid, airplane));

        SeekBar volume = conf.findViewById(R.id.vol);
        volume.setProgress(40);
        // The volume is written only when tracking stops, so the listener's onStopTrackingTouch is
        // called directly after setting the progress.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        ShadowLooper.idleMainLooper();
        assertEquals(40L, co("vl"));
        click(conf.findViewById(R.id.silenciar));
        // Muting writes -1 to vl, keeps the previous level 40 in vz, marks the mute button and
        // disables the seek bar.
        assertEquals(-1L, co("vl"));
        assertEquals(40L, co("vz"));
        assertTrue(conf.findViewById(R.id.silenciar).isActivated());
        assertFalse(volume.isEnabled());
    }
}
