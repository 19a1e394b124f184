/*
 * Drives the parent app's apps, internet filter, internet history and analysis screens under
 * Robolectric against the test Firebase database, seeding child records and asserting both what
 * the screens show and what they write back. setUp signs a parent in and registers one child
 * device under the transformed serial. Tests then write child data with childApp or childVisit
 * before starting a screen, so the screen finds it when it loads. Every activity is started
 * through start, which keeps its controller so tearDown can close it before logging out. List
 * helpers render rows through the adapter even when they are off screen, and dialog helpers always
 * act on the latest dialog shown.
 */
package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.audit.ActivityInternetHistory;
import com.pelrelio.parent.audit.AnalisisActivity;
import com.pelrelio.parent.audit.MonitorizacionActivityMenu;
import com.pelrelio.parent.navigator.ActivityInternetFilter;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;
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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Apps by category, the internet filter and its lists, internet history and analysis. */
@RunWith(RobolectricTestRunner.class)
public class AppsFilterAuditTest {
    private static final String MAIL = "luis@example.com";
    /**
     * Child device key used in every database path; it comes from DurationOptions.transformCode on
     * a fixed code, so setUp and the tests always build the same paths.
     */
    private final String serial = DurationOptions.transformCode("b0123456789abcdef0123456789abcdef");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that start builds, so tearDown can close them in start order;
     * recreate in a test reuses the last controller with a new activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Counts childVisit calls so each visit gets its own key one minute before the previous one;
     * JUnit makes a new instance per test, so it restarts at zero.
     */
    private int visits = 0;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        String uid = FreshProcess.signIn(MAIL, "1234");
        // The child record and the parent-to-device link are written before the local settings, so
        // screens opened later find the child both in the database and in SettingsStore.
        db("de/" + serial, map("uid", "kid1", "na", "Ana"));
        db("dp/" + uid + "/de/" + serial, 1);
        // Marks the child as named, registered and selected on this phone; every path the tests
        // assert contains serial because setChildNumber makes it the current child.
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setChildName(serial, "Ana");
        settings.setChildRegistered(serial);
        new PhoneList(app).addDevice(serial, "");
        settings.setChildNumber(serial);
    }

    @After
    public void tearDown() {
        // Each controller is closed on its own and exceptions are swallowed, so one failing
        // lifecycle call neither stops the others nor skips the logout.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
        // Logout comes after the activities are gone, and idling the looper runs whatever they
        // posted before the next test starts.
        UserSession.logout();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes at a slash path; a List is stored as indexed children, which is why single entries
     * are later read back as sh/2 or lo/0.
     */
    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * Reads the stored value back at once; Firebase returns whole numbers as Long and arrays as
     * List, so assertions compare with 0L or Arrays.asList.
     */
    private static Object value(String path) {
        return FirebaseDatabase.getSnapshotNow(path).getValue();
    }

    /**
     * Arguments must come in key, value pairs; a pair whose value is null is dropped, so
     * childVisit(0, url, null) stores no va field at all.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void idle() {
        // Advances the main looper clock by one second, so tasks posted with short delays also
        // run, not only those due now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume before the idle lets loads
        // and listeners deliver, so the returned screen already shows its data.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /**
     * Taps a row of the screen's menu list, checks that the recorded intent targets cls, then
     * starts it from that intent, because Robolectric only records started activities and never
     * launches them.
     */
    private <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        click(from.findViewById(R.id.lista), row);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    private static View row(AdapterView<?> list, int pos) {
        // Uses the laid-out child when the row is on screen, adjusting for the first visible
        // position; otherwise it inflates a fresh row from the adapter, which reflects the
        // adapter's current state.
        View child = list.getChildAt(pos - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(pos, null, list);
    }

    private static void click(AdapterView<?> list, int pos) {
        // Passing a real row view and the adapter's id mirrors a user tap; the 300 ms idle lets
        // work the click posts with a delay finish.
        list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Renders every adapter position, not only laid-out children, so rows beyond the screen are
     * included; getView needs the list as a ViewGroup parent.
     */
    private static List<String> texts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, (ViewGroup) list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void tap(AdapterView<?> list, int textId, String text) {
        // Taps the first row whose text matches; a missing text fails with the text as message,
        // and with duplicates only the first one is tapped.
        int pos = texts(list, textId).indexOf(text);
        assertTrue(text, pos >= 0);
        click(list, pos);
    }

    private static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static AdapterView<?> page(Activity a, int id) {
        // Looks up the fragment at the pager's current item, so after switching tabs or pages it
        // reads the page now shown.
        ViewPager pager = a.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(id);
    }

    /** The names on the apps grid or filter list on screen. */
    private static List<String> rows(Activity a) {
        // ActivityApps names its grid lista while the filter pages name theirs list; both show the
        // entry name in txtOpc2.
        return texts(page(a, a instanceof ActivityApps ? R.id.lista : R.id.list), R.id.txtOpc2);
    }

    /** The shown text views in the latest dialog. */
    private static List<TextView> dialogTexts(View v, List<TextView> out) {
        // A null v starts the walk at the latest dialog's decor view; the tree is walked depth
        // first and only visible TextViews are kept, EditTexts included since they extend
        // TextView.
        if (v == null) v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) dialogTexts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static void ok(String text) {
        // Fills every visible EditText with text and then presses the positive button; a
        // confirmation dialog without input just gets confirmed, so ok(null) serves for deletes.
        for (TextView v : dialogTexts(null, new ArrayList<TextView>())) if (v instanceof EditText) v.setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of the app move grid or the context menu. */
    private static void pick(int listId, String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A non-zero listId is looked up in the dialog's content, as the app move grid is; zero
        // means a framework AlertDialog whose list view holds MenuItems.
        AdapterView<?> list = listId != 0 ? dialog.findViewById(listId) : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if ((item instanceof Elementos ? ((Elementos) item).getText() : ((MenuItem) item).getTitle().toString()).equals(title)) {
                click(list, i);
                idle();
                return;
            }
        }
        // Reached only when no entry's text equals title, naming the missing entry.
        throw new AssertionError("not offered: " + title);
    }

    private void childApp(String pkg, String label, String st, String mu) {
        // Stores an app record keyed by its package with dots turned into underscores, since
        // Firebase keys cannot contain dots; the tests show st "0" lands on the disabled page and
        // mu chooses the category page.
        db("ap/" + serial + "/" + pkg.replace('.', '_'), map("de", label, "pn", pkg, "st", st, "mu", mu, "la", "1"));
    }

    /** The child's browser reports a visit (kind 0) or a blocked one (kinds 1-4), 30 s long. */
    private void childVisit(int kind, String url, String blocked) {
        // Keys and the ti start time use UTC yyyyMMddHHmmss; the visit ends visits minutes ago and
        // starts 30 s earlier, so the third call ends 3 min ago with ti 3 min 30 s ago.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long end = System.currentTimeMillis() - 60000L * ++visits;
        db("ih/" + serial + "/" + f.format(new Date(end)), map("ti", f.format(new Date(end - 30000L)), "ur", url, "k", kind, "va", blocked));
    }

    @Test
    public void appsShowByCategoryPagesWithSearch() {
        // Three enabled apps split between mu "0" and mu "4"; Kindle has st "0", so it shows only
        // on the disabled page whatever its mu.
        childApp("com.android.chrome", "Chrome", "1", "0");
        childApp("com.mojang.minecraftpe", "Minecraft", "1", "4");
        childApp("com.mine.sweeper", "Mines", "1", "4");
        childApp("com.amazon.kindle", "Kindle", "0", "5");
        ActivityApps a = start(ActivityApps.class, null);
        String[] titles = a.getResources().getStringArray(R.array.titulosapps);
        TextView title = a.findViewById(R.id.tituloTab);
        // The opening page is titled titles[1] and lists only Chrome, the mu "0" app.
        assertEquals(titles[1], title.getText().toString());
        assertEquals(Arrays.asList("Chrome"), rows(a));

        // btnJugar switches to titles[4], marks its button activated and lists both mu "4" apps.
        press(a, R.id.btnJugar);
        assertEquals(titles[4], title.getText().toString());
        assertTrue(a.findViewById(R.id.btnJugar).isActivated());
        assertEquals(Arrays.asList("Minecraft", "Mines"), rows(a));

        press(a, R.id.btnCompleto);
        // btnCompleto lists all three enabled apps; the disabled Kindle stays out.
        assertEquals(3, rows(a).size());
        ((EditText) a.findViewById(R.id.seachApp)).setText("MINE");
        idle();
        // The search matches regardless of case: "MINE" keeps Minecraft and Mines and drops
        // Chrome.
        assertEquals(Arrays.asList("Minecraft", "Mines"), rows(a));

        press(a, R.id.btnDisabled);
        ((EditText) a.findViewById(R.id.seachApp)).setText("");
        idle();
        assertEquals(a.getString(R.string.modedisabled), title.getText().toString());
        AdapterView<?> disabled = page(a, R.id.lista);
        TextView kindle = disabled.getAdapter().getView(0, null, (ViewGroup) disabled).findViewById(R.id.txtOpc2);
        assertEquals("Kindle", kindle.getText().toString());
        assertEquals(a.getResources().getColor(R.color.grey_700), kindle.getCurrentTextColor());
    }

    @Test
    public void selectedAppsMoveToACategoryAreDisabledAndEnabledAgain() {
        childApp("com.android.chrome", "Chrome", "1", "0");
        childApp("com.mojang.minecraftpe", "Minecraft", "1", "4");
        ActivityApps a = start(ActivityApps.class, null);
        String chrome = "ap/" + serial + "/com_android_chrome/", minecraft = "ap/" + serial + "/com_mojang_minecraftpe/";
        // Tapping a name opens the move grid; choosing games sets mu to "4", keeps st at "1", and
        // Chrome leaves the first page, which becomes empty.
        tap(page(a, R.id.lista), R.id.txtOpc2, "Chrome");
        pick(R.id.listaOpc, a.getString(R.string.modegames));
        assertEquals("4", value(chrome + "mu"));
        assertEquals("1", value(chrome + "st"));
        assertEquals(0, rows(a).size());

        press(a, R.id.btnJugar);
        assertEquals(Arrays.asList("Chrome", "Minecraft"), rows(a));
        tap(page(a, R.id.lista), R.id.txtOpc2, "Minecraft");
        // Choosing desactivado writes st "0" and drops Minecraft from the games page.
        pick(R.id.listaOpc, a.getString(R.string.desactivado));
        assertEquals("0", value(minecraft + "st"));
        assertEquals(Arrays.asList("Chrome"), rows(a));

        press(a, R.id.btnDisabled);
        tap(page(a, R.id.lista), R.id.txtOpc2, "Minecraft");
        // Moving a disabled app to a category enables it again, with st "1" and mu "5", and the
        // disabled page becomes empty.
        pick(R.id.listaOpc, a.getString(R.string.modeebook));
        assertEquals("1", value(minecraft + "st"));
        assertEquals("5", value(minecraft + "mu"));
        assertEquals(0, rows(a).size());
    }

    @Test
    public void aCameraAppCannotBeDisabledWhileTheCameraIsOffAndClosingTheDialogKeepsIt() {
        childApp("com.mediatek.camera", "Camera", "1", "0");
        // ca 0 under co is the camera-off setting the move grid checks for a camera app.
        db("co/" + serial + "/ca", 0);
        ActivityApps a = start(ActivityApps.class, null);
        AdapterView<?> grid = page(a, R.id.lista);
        tap(grid, R.id.txtOpc2, "Camera");
        Dialog dialog = ShadowDialog.getLatestDialog();
        AdapterView<?> options = dialog.findViewById(R.id.listaOpc);
        // Seven categories, games last: no "disabled" entry after it.
        assertEquals(7, options.getCount());
        assertEquals(a.getString(R.string.modegames), ((Elementos) options.getItemAtPosition(6)).getText());
        // Dismissing without a choice writes nothing: st stays "1" and the tapped row is not left
        // checked.
        dialog.dismiss();
        idle();
        assertEquals("1", value("ap/" + serial + "/com_mediatek_camera/st"));
        assertFalse(((Checkable) row(grid, 0).findViewById(R.id.txtOpc2)).isChecked());
    }

    @Test
    public void internetFilterIsSetActiveOrFree() {
        // Row 0 of the navigator menu opens the internet filter.
        ActivityInternetFilter f = open(start(MenuNavigatorActivity.class, null), 0, ActivityInternetFilter.class);
        AdapterView<?> states = f.findViewById(R.id.listaFilterState);
        assertEquals(Arrays.asList(f.getString(R.string.filteractive), f.getString(R.string.filterfree)), texts(states, R.id.txtOpc));
        // With no fi setting stored, the active row starts activated.
        assertTrue(row(states, 0).isActivated());
        click(states, 1);
        idle();
        // Choosing free writes 0 to co/serial/fi, and the activated mark moves to the free row.
        assertEquals(0L, value("co/" + serial + "/fi"));
        assertTrue(row(states, 1).isActivated());
        assertFalse(row(states, 0).isActivated());
    }

    @Test
    public void filterListsAddDeleteAndMarkEntries() {
        String sh = "fi/" + serial + "/sh", lo = "fi/" + serial + "/lo";
        // A leading | marks an entry, shown as a white_marked icon and stripped from the name; #
        // entries in lo stay off the web page list and appear on the categories tab.
        db(sh, Arrays.asList("kids.org", "|school.edu"));
        db(lo, Arrays.asList("bad.com", "#Adult"));
        ActivityInternetFilter f = start(ActivityInternetFilter.class, null);
        assertEquals(Arrays.asList("kids.org", "school.edu"), rows(f));
        AdapterView<?> list = page(f, R.id.list);
        ImageView marked = list.getAdapter().getView(1, null, (ViewGroup) list).findViewById(R.id.imgIntFilter);
        // The row's icon records its drawable id as a tag under help_show_item, which is how the
        // test reads which icon is shown.
        assertEquals(R.drawable.white_marked, marked.getTag(R.id.help_show_item));

        shadowOf(f).clickMenuItem(R.id.mnuAdd);
        // A new entry is appended, so it lands at index 2 after the two seeded ones.
        ok("wiki.org");
        assertEquals("wiki.org", value(sh + "/2"));
        tap(page(f, R.id.list), R.id.txtOpc2, "kids.org");
        shadowOf(f).clickMenuItem(R.id.mnuMarked);
        idle();
        // Marking prefixes | to kids.org; school.edu was already marked and keeps its single |.
        assertEquals(Arrays.asList("|kids.org", "|school.edu", "wiki.org"), value(sh));
        tap(page(f, R.id.list), R.id.txtOpc2, "wiki.org");
        shadowOf(f).clickMenuItem(R.id.mnuDelete);
        ok(null);
        // The delete asks first; ok(null) only confirms, and wiki.org is removed from the stored
        // list.
        assertEquals(Arrays.asList("|kids.org", "|school.edu"), value(sh));

        ((TabLayout) f.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        assertEquals(f.getString(R.string.webpage), ((TextView) f.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(Arrays.asList("bad.com"), rows(f));
        shadowOf(f).clickMenuItem(R.id.mnuAdd);
        ok("evil.com");
        // A new web page is inserted before the # category entries, so plain entries stay ahead of
        // categories: bad.com, evil.com, #Adult.
        assertEquals(Arrays.asList("bad.com", "evil.com", "#Adult"), value(lo));

        ((TabLayout) f.findViewById(R.id.tabs2)).getTabAt(3).select();
        idle();
        // Tab 3 of tabs2 lists the category entries without their #.
        assertEquals(Arrays.asList("Adult"), rows(f));

        // After swiping back to the first page, the tabs follow and a tap opens the web lists again.
        ViewPager pager = f.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        idle();
        ((TabLayout) f.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // Selecting tab 1 moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void categoriesPageAddsACatalogueCategoryToTheBlackList() {
        ActivityInternetFilter f = open(start(MenuNavigatorActivity.class, null), 0, ActivityInternetFilter.class);
        ((TabLayout) f.findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) f.findViewById(R.id.tabs2)).getTabAt(3).select();
        idle();
        // The add item is shown on the categories tab, where it offers the catalogue instead of a
        // text field.
        assertTrue(((Toolbar) f.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnuAdd).isVisible());
        shadowOf(f).clickMenuItem(R.id.mnuAdd);
        AdapterView<?> offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("Adult", "Gambling", "Violence", "Drugs", "Social networks", "Games"), texts(offered, android.R.id.text1));
        tap(offered, android.R.id.text1, "Gambling");
        // lo was empty, so the chosen category is stored with # as its only entry.
        assertEquals(Arrays.asList("#Gambling"), value("fi/" + serial + "/lo"));

        // Turning the phone rebuilds the screen with its pages.
        Activity turned = controllers.get(controllers.size() - 1).recreate().get();
        idle();
        assertEquals(5, ((ViewPager) turned.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void internetHistoryShowsVisitsAndBlockedOnesOpensAUrlAndTellsWhy() {
        childVisit(0, "news.com/today", null);
        childVisit(2, "casino.com", "casino");
        // A history record dated 2000 is seeded; the assertion after opening shows the history
        // removes it while loading.
        db("ih/" + serial + "/20000101000000", map("ur", "old.com", "ti", "19991231235900"));
        // Row 1 of the navigator menu opens monitoring, whose row 0 opens the history.
        MonitorizacionActivityMenu monitoring = open(start(MenuNavigatorActivity.class, null), 1, MonitorizacionActivityMenu.class);
        ActivityInternetHistory h = open(monitoring, 0, ActivityInternetHistory.class);
        assertFalse(FirebaseDatabase.getSnapshotNow("ih/" + serial + "/20000101000000").exists());

        AdapterView<?> all = page(h, R.id.listaHistorial);
        // Only kind 0 visits appear on the first tab; blocked ones go to the second.
        assertEquals(Arrays.asList("news.com/today"), texts(all, R.id.txtUrl));
        click(all, 0);
        pick(0, h.getString(R.string.abrirennav));
        Intent browser = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.com/today", browser.getDataString());

        ((TabLayout) h.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        AdapterView<?> blocked = page(h, R.id.listaBloqueadas);
        assertEquals(Arrays.asList("casino.com"), texts(blocked, R.id.txtUrl));
        // The blocked row shows the stored va value as the reason.
        assertEquals(Arrays.asList("casino"), texts(blocked, R.id.txtBloq));
        click(blocked, 0);
        pick(0, h.getString(R.string.verbloq));
        List<String> shown = new ArrayList<>();
        for (TextView v : dialogTexts(null, new ArrayList<TextView>())) shown.add(v.getText().toString());
        // For a kind 2 block the reason dialog names the web list and repeats the blocked value.
        assertTrue(shown.toString(), shown.contains(h.getString(R.string.titulodialogfiltro) + ": " + h.getString(R.string.weblist)));
        assertTrue(shown.toString(), shown.contains("casino"));
    }

    @Test
    public void analysisChartsTopSitesFilteredSitesAndBlockReasons() throws Exception {
        childVisit(0, "http://www.news.com/a", null);
        childVisit(0, "news.com/b", null);
        childVisit(0, "mail.news.com", null);
        childVisit(0, "google.com", null);
        childVisit(2, "casino.com/x", "casino");
        childVisit(2, "https://casino.com/y", "casino");
        childVisit(1, "bad.org", "bad.org");
        AnalisisActivity a = open(start(MonitorizacionActivityMenu.class, null), 1, AnalisisActivity.class);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Each tab's chart is checked against its title; the third counts only kind 2 reasons, so
        // the kind 1 bad.org block adds nothing there.
        int[] titles = {R.string.monit1, R.string.monit3, R.string.monit2};
        String[] expected = {"[news.com 3, casino.com 2, google.com 1, bad.org 1]", "[casino.com 2, bad.org 1]", "[casino 2]"};
        // Chart keeps its data in a private field, read by reflection to list each slice's label
        // and value.
        Field data = Chart.class.getDeclaredField("data");
        data.setAccessible(true);
        for (int tab = 0; tab < 3; tab++) {
            View chart = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            assertEquals(a.getString(titles[tab]), ((TextView) chart.findViewById(R.id.txtTitulo)).getText().toString());
            ChartData<?> pie = (ChartData<?>) data.get(chart.findViewById(R.id.pieChart));
            List<String> slices = new ArrayList<>();
            for (int i = 0; i < pie.getEntryCount(); i++) slices.add(pie.getLabel(i) + " " + (int) pie.getValue(i));
            assertEquals(expected[tab], slices.toString());
            // The bar chart on each page must carry as many entries as the pie chart.
            assertEquals(pie.getEntryCount(), ((ChartData<?>) data.get(chart.findViewById(R.id.barChart))).getEntryCount());
        }
    }
}
