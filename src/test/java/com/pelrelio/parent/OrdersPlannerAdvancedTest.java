/*
 * Exercises the screens reached from the main menu for one linked child: timed orders, modes of
 * use, the planner, SOS contacts, lock-screen phones, the advanced menus, data deletion and
 * factory reset, and the management of other parents. setUp leaves the state a finished
 * registration would, including the parent list cached through CloudCalls.listParents and the
 * started chat job service. Each test opens its screens directly with start, taps views, answers
 * dialogs through the small dialog helpers, and then reads the database under the child's serial.
 * Every action is followed by idling the main looper so database callbacks and posted dialog work
 * have run before the next step. After each test the started activities and any FriendChatService
 * controller are destroyed and the session is logged out.
 */
package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.advanced.AdvancedChildActivity;
import com.pelrelio.parent.advanced.AdvancedParentActivity;
import com.pelrelio.parent.advanced.LockLayoutSettingsActivity;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;
import com.pelrelio.parent.advanced.OtherParentActivity;
import com.pelrelio.parent.listentome.ListentomeActivity;
import com.pelrelio.parent.modeofuse.ModeOfUseActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.sos.ActivitySOS;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.CloudCalls;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Orders, modes of use, planner, SOS and the advanced screens, opened as the main menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class OrdersPlannerAdvancedTest {
    private static final String MAIL = "luis@example.com";
    private final String serial = DurationOptions.transformCode("b0123456789abcdef0123456789abcdef");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Stays null unless a test builds the service, and tearDown only destroys it when set.
     */
    private ServiceController<FriendChatService> chat;
    private String uid;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        uid = FreshProcess.signIn(MAIL, "1234");
        db("dp/" + uid + "/na", "Luis");
        db("de/" + serial, map("uid", "kid1", "na", "Ana"));
        // This parent is linked with admin 1 and order 0.
        link(serial, uid, MAIL, 1, 0);
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setPadreNombre("Luis");
        settings.setChildNumber(serial);
        settings.setChildName(serial, "Ana");
        new PhoneList(app).addDevice(serial, "");
        ChatSyncManager.startJobService(app);
        // The parent list is fetched once here; tests that link further parents call listParents
        // again so the screens see them.
        listParents(serial);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        if (chat != null) chat.destroy();
        UserSession.logout();
        idle();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads kv as key, value pairs, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
        // ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static Object value(String path) {
        // Reads the current snapshot at once; a missing node gives null, which the deletion
        // assertions rely on.
        return FirebaseDatabase.getSnapshotNow(path).getValue();
    }

    private Object at(String root, String key) {
        // Every per-child node sits under root/serial, so at("co", "e1") reads co/<serial>/e1.
        return value(root + "/" + serial + "/" + key);
    }

    private Object rights(String parent) {
        return at(Backend.PARENTS_ROOT, parent + "/admin");
    }

    /** What reg_device records for a parent of the child: the device entry and the backend's parent record. */
    private void link(String s, String parent, String mail, int admin, int order) {
        db("dp/" + parent + "/de/" + s, 1);
        // The parent record carries mail, admin rights and order; the dp entry of 1 lists the
        // child under that parent.
        db(Backend.PARENTS_ROOT + "/" + s + "/" + parent, map("email", mail, "admin", admin, "order", order));
    }

    /** The parent list as registration and the main menu cache it. */
    private void listParents(String s) {
        // The null third argument is passed as it stands; idling afterwards lets the fetched
        // parents be cached before any screen reads them.
        CloudCalls.listParents(app, s, null);
        idle();
    }

    private <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        started.add(c);
        idle();
        return c.get();
    }

    private static String next(Activity a) {
        // Only the class name of the recorded intent is compared; nothing is started, so tests
        // open the next screen themselves with start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void tap(AbsListView list, int position) {
        // The clicked view is found by subtracting the first visible position, because getChildAt
        // counts only rows on screen; a row outside the visible range gives a null view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        // Always the newest dialog, so the helpers below act on whatever dialog opened last.
        return ShadowDialog.getLatestDialog();
    }

    private static View in(int id) {
        return dialog().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) in(id)).getText().toString();
    }

    private static void ok() {
        click(in(R.id.btnOk));
    }

    private static void chooseDuration(int row) {
        // Picks a duration row in the latest dialog's list and confirms it with OK.
        tap((ListView) in(R.id.listaOpc), row);
        ok();
    }

    private static void pin(String pin) {
        ((TextView) in(R.id.nuevoRegistro)).setText(pin);
        ok();
    }

    private long windowSeconds() throws Exception {
        // Both window ends are stored under li as yyyyMMddHHmmss strings; parsing both with the
        // same pattern and subtracting gives milliseconds, divided here into seconds, so ends ten
        // minutes apart give 600.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        return (f.parse((String) at("li", "fi")).getTime() - f.parse((String) at("li", "in")).getTime()) / 1000;
    }

    private static void type(EditText field, String text, View next) {
        // Focus goes to the field first and then moves to next after the text is set; the SOS and
        // lock-screen assertions expect that loss of focus to save the field.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
        idle();
    }

    private void linkRequest(String parent, String mail) {
        // The pending link is a JSON string with the child's uid and serial, the requesting
        // parent's mail and uid, and admin 0, stored in settings for the app to pick up.
        SettingsStore.getInstance(app).setPlinkPending("{\"childUid\":\"kid1\",\"childKey\":\"" + serial
                + "\",\"email\":\"" + mail + "\",\"uid\":\"" + parent + "\",\"admin\":0}");
        // Advances the main looper clock by six seconds so delayed tasks due within that time run
        // and the request dialog can appear.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    @Test
    public void listenToMeSendsAnOrderForATimeCancelsItAndPowersOff() throws Exception {
        ListentomeActivity a = start(ListentomeActivity.class);
        GridView orders = a.findViewById(R.id.listaOpc);
        // Tapping order 1 opens the duration dialog; row 1 must give a window of 60 *
        // timeoutLevels[1] seconds, so each level is a count of minutes.
        tap(orders, 1);
        chooseDuration(1);
        // Order 1 with a duration is stored as va 4.
        assertEquals(4L, at("li", "va"));
        assertEquals(60L * DurationOptions.timeoutLevels[1], windowSeconds());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layNotification).getVisibility());
        assertEquals(a.getString(R.string.quedanXmin), ((TextView) a.findViewById(R.id.leftNotification)).getText().toString());

        // Tapping the active order again cancels it without a dialog: va becomes 0 and the
        // notification is hidden.
        tap(orders, 1);
        assertEquals(0L, at("li", "va"));
        assertEquals(View.GONE, a.findViewById(R.id.layNotification).getVisibility());

        GridView actions = a.findViewById(R.id.listaAcc);
        tap(actions, 0);
        // Action 0 asks for confirmation with the listenwarning text; after OK, va is 11 and the
        // window is one minute.
        assertEquals(a.getString(R.string.listenwarning), text(R.id.txtMsg));
        ok();
        assertEquals(11L, at("li", "va"));
        assertEquals(60L, windowSeconds());
        tap(actions, 1);
        ok();
        // Action 1 also confirms first and then writes va 12.
        assertEquals(12L, at("li", "va"));
    }

    @Test
    public void modesOfUseTurnFullModeAndEachCategoryOnAndOff() {
        // Seeds full mode (al) off and group key "5" off; on start the first group item still
        // shows as activated.
        db("co/" + serial + "/mo", map("al", 0, "5", 0));
        ModeOfUseActivity a = start(ModeOfUseActivity.class);
        GridView full = a.findViewById(R.id.listaMain);
        GridView groups = a.findViewById(R.id.listaOpc);
        assertFalse(full.getChildAt(0).isActivated());
        assertTrue(groups.getChildAt(0).isActivated());

        tap(full, 0);
        // Each tap on the full-mode item toggles al between 1 and 0.
        assertEquals(1L, at("co", "mo/al"));
        assertTrue(full.getChildAt(0).isActivated());
        tap(full, 0);
        assertEquals(0L, at("co", "mo/al"));

        tap(groups, 1);
        // The group at grid position 1 is stored under key "5".
        assertEquals(1L, at("co", "mo/5"));
        tap(full, 0);
        // With full mode back on, turning group 0 off writes mo/0 = 0 and also turns al off, so
        // both items end deactivated.
        tap(groups, 0);
        assertEquals(0L, at("co", "mo/0"));
        assertEquals(0L, at("co", "mo/al"));
        assertFalse(full.getChildAt(0).isActivated());
        assertFalse(groups.getChildAt(0).isActivated());
    }

    @Test
    public void plannerAddsAndDeletesEntriesOfSelectedCellsAndPauses() {
        // The seeded app is what the planner dialog's app tab offers at position 0.
        db("ap/" + serial + "/com_example_game", map("pn", "com.example.game", "de", "Game", "st", "1", "mu", "4", "la", "1"));
        PlannerActivity a = start(PlannerActivity.class);
        TableRow ten = (TableRow) ((TableLayout) a.findViewById(R.id.tLayout)).getChildAt(10);
        // Clicking the row's first cell comes before the add, and the assertions below expect
        // entries at _10 for all seven days.
        click(ten.getChildAt(0));
        click(a.findViewById(R.id.btn_item_float_add));
        // The dialog's choices are action 1, then option 1 on tab 1, then app 0 on tab 2, each tab
        // selected and idled before its grid is used.
        tap((GridView) in(R.id.listaAcc), 1);
        TabLayout tabs = (TabLayout) in(R.id.tabsPlannerDialog);
        tabs.getTabAt(1).select();
        idle();
        tap((GridView) in(R.id.listaOpc), 1);
        tabs.getTabAt(2).select();
        idle();
        tap((GridView) in(R.id.listaAppsPlanner), 0);
        ok();
        for (int day = 0; day < 7; day++) {
            // Planner keys follow name_day_row: li, mu and ap for days 0 to 6 at row 10.
            assertEquals("1", at("sc", "li_" + day + "_10"));
            assertEquals("4", at("sc", "mu_" + day + "_10"));
            assertEquals("com.example.game", at("sc", "ap_" + day + "_10"));
        }
        assertTrue(((ListView) ten.getChildAt(3)).getAdapter().getCount() > 0);

        ListView tuesday = (ListView) ten.getChildAt(2);
        // An ACTION_UP at (1, 1) on column 2's list selects that cell; column 2 is day 1, as the
        // delete then removes only the _1_10 keys and keeps day 0.
        tuesday.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(a).clickMenuItem(R.id.mnuDelete);
        ok();
        assertNull(at("sc", "li_1_10"));
        assertNull(at("sc", "mu_1_10"));
        assertEquals("1", at("sc", "li_0_10"));
        assertEquals(0, tuesday.getAdapter().getCount());

        Switch active = a.findViewById(R.id.switchActive);
        click(active);
        // Turning the switch off asks for a duration; row 0 writes gs 0 and a non-empty g2,
        // unchecks the switch and shows the notification, while turning it on again clears g2 to
        // "" with no dialog.
        chooseDuration(0);
        assertEquals(0L, at("co", "gs"));
        assertFalse(((String) at("co", "g2")).isEmpty());
        assertFalse(active.isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layNotification).getVisibility());
        click(active);
        assertEquals("", at("co", "g2"));
        assertTrue(active.isChecked());
    }

    @Test
    public void sosContactsSaveCheckedMailsAndAPhone() {
        AdvancedChildActivity child = start(AdvancedChildActivity.class);
        // Row 1 of the child's advanced list leads to the SOS screen.
        tap((ListView) child.findViewById(R.id.listaAjusAvan), 1);
        assertEquals(ActivitySOS.class.getName(), next(child));
        ActivitySOS a = start(ActivitySOS.class);
        EditText mail1 = a.findViewById(R.id.edCorreo1);
        EditText mail2 = a.findViewById(R.id.edCorreo2);
        EditText mail3 = a.findViewById(R.id.edCorreo3);
        EditText phone = a.findViewById(R.id.edTlfno);
        // The second mail stays disabled until the first holds a valid address.
        assertFalse(mail2.isEnabled());
        type(mail1, "not a mail", mail2);
        // An invalid address is not written at all.
        assertNull(at("co", "e1"));
        type(mail1, "ana.mama@correo.example.com", phone);
        assertEquals("ana.mama@correo.example.com", at("co", "e1"));
        // A valid first address is saved, gets a left drawable and enables the second field.
        assertNotNull(mail1.getCompoundDrawables()[0]);
        assertTrue(mail2.isEnabled());
        type(mail2, "abuela@example.org", phone);
        type(mail3, "tio@example.net", phone);
        type(phone, "+34600111222", mail1);
        assertEquals("abuela@example.org", at("co", "e2"));
        assertEquals("tio@example.net", at("co", "e3"));
        assertEquals("+34600111222", at("co", "tl"));

        // A field still being edited is saved when the screen is left, also after a pause.
        ActivityController<?> screen = started.get(started.size() - 1);
        phone.requestFocus();
        // What the window reports as focused; Robolectric does not track it itself.
        shadowOf(a).setCurrentFocus(phone);
        phone.setText("+34600111333");
        // Pausing writes the still-focused field; this is repeated to show that a second pause
        // saves again, not only the first.
        screen.pause().resume();
        idle();
        assertEquals("+34600111333", at("co", "tl"));
        phone.setText("+34600111444");
        screen.pause().resume();
        idle();
        assertEquals("+34600111444", at("co", "tl"));
    }

    @Test
    public void advancedMenuAboutAndTheParentsOwnSettings() {
        MenuAdvancedActivity m = start(MenuAdvancedActivity.class);
        ListView menu = m.findViewById(R.id.lista);
        // Row 2 opens the about dialog with version 1.0; dismissing it lets dialog() find the next
        // one.
        tap(menu, 2);
        assertEquals(m.getString(R.string.version) + ": 1.0", text(R.id.txtV));
        dialog().dismiss();
        idle();
        tap(menu, 0);
        assertEquals(AdvancedParentActivity.class.getName(), next(m));

        AdvancedParentActivity a = start(AdvancedParentActivity.class);
        ListView list = a.findViewById(R.id.lista);
        // Row 0 starts the pin change: current pin, new pin, then the new pin again.
        tap(list, 0);
        pin("1234");
        pin("5678");
        pin("5678");
        assertTrue(SettingsStore.getInstance(app).isPinValid("5678"));
        // The new pin is stored locally, and the account password becomes the one
        // Backend.passwordFor derives from it, so signing in with that password succeeds.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(MAIL, Backend.passwordFor(MAIL, "5678")).isSuccessful());
        tap(list, 1);
        assertEquals(OtherParentActivity.class.getName(), next(a));
    }

    @Test
    public void lockScreenSettingsSendTheEmergencyAndParentPhones() {
        AdvancedChildActivity child = start(AdvancedChildActivity.class);
        tap((ListView) child.findViewById(R.id.listaAjusAvan), 0);
        assertEquals(LockLayoutSettingsActivity.class.getName(), next(child));
        LockLayoutSettingsActivity a = start(LockLayoutSettingsActivity.class);
        EditText emergency = a.findViewById(R.id.edTlfnoEmergencies);
        EditText parent = a.findViewById(R.id.edPhoneParent);
        // Each phone is saved when focus leaves its field, under co te and co tp.
        type(emergency, "112", parent);
        type(parent, "+34600999888", emergency);
        assertEquals("112", at("co", "te"));
        assertEquals("+34600999888", at("co", "tp"));
    }

    @Test
    public void deleteDataAndFactoryResetAskThePinAndConfirm() {
        SettingsStore.getInstance(app).setNavExists(serial, true);
        db("ll/" + serial + "/c1/nu", "600");
        // po holds both an lc node and an fm value; only lc is expected to go.
        db("po/" + serial, map("lc", map("l1", 40.4), "fm", 1));
        db("ih/" + serial + "/h1/u", "example.com");
        AdvancedChildActivity a = start(AdvancedChildActivity.class);
        ListView options = a.findViewById(R.id.listaAjusAvan);
        tap(options, 3);
        Dialog choose = dialog();
        View ok = choose.findViewById(R.id.btnOk);
        // OK stays disabled until at least one option is checked.
        assertFalse(ok.isEnabled());
        click(choose.findViewById(R.id.reestablecerFabric));
        click(choose.findViewById(R.id.reestablecerPhoneKid));
        click(ok);
        // After choosing, the pin is asked and then a confirmation dialog is answered.
        pin("1234");
        ok();
        // ll is removed whole, po/lc is removed while po/fm stays, and ih is left untouched.
        assertNull(value("ll/" + serial));
        assertNull(at("po", "lc"));
        assertEquals(1L, at("po", "fm"));
        assertEquals("example.com", at("ih", "h1/u"));

        tap(options, 2);
        pin("0000");
        // A wrong pin only shows the pinerror toast; the option is tapped again with the right
        // pin.
        assertEquals(a.getString(R.string.pinerror), ShadowToast.getTextOfLatestToast());
        tap(options, 2);
        pin("1234");
        ok();
        assertEquals(a.getString(R.string.msgrestablecerfabric), text(R.id.txtMsg));
        ok();
        // Factory reset writes de/<serial>/wi = 2 and finishes the screen.
        assertEquals(2L, at("de", "wi"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLinkRequestIsAcceptedBeforeTheChatServiceRuns() {
        // No FriendChatService is built here, and the pending request must still open the dialog
        // and be accepted.
        OtherParentActivity a = start(OtherParentActivity.class);
        String ana = FirebaseAuth.createUser("ana@example.com", "y");
        linkRequest(ana, "ana@example.com");
        Dialog request = dialog();
        // Checking chPerms1 grants rights 2 once the pin is given.
        click(in(R.id.chPerms1));
        ok();
        pin("1234");
        assertEquals(2L, rights(ana));
        assertFalse(request.isShowing());
        assertEquals(2, ((ListView) a.findViewById(R.id.listaParent)).getCount());
    }

    @Test
    public void otherParentsAcceptDeclineEditRightsAndRemove() {
        String eva = FirebaseAuth.createUser("eva@example.com", "x");
        // The second parent is linked with admin 0 and order 1, and the list is fetched again so
        // the screen shows two parents.
        link(serial, eva, "eva@example.com", 0, 1);
        listParents(serial);
        // The family chat service runs as in life; the request handlers clear its notifications.
        chat = Robolectric.buildService(FriendChatService.class).create();
        OtherParentActivity a = start(OtherParentActivity.class);
        ListView parents = a.findViewById(R.id.listaParent);
        assertEquals(2, parents.getCount());

        String ana = FirebaseAuth.createUser("ana@example.com", "y");
        linkRequest(ana, "ana@example.com");
        // The request dialog's message begins with the requestlinkotherparents text.
        assertTrue(text(R.id.txtMsg3).startsWith(a.getString(R.string.requestlinkotherparents)));
        click(in(R.id.chPerms1));
        ok();
        pin("1234");
        assertEquals(2L, rights(ana));
        assertEquals(1L, value("dp/" + ana + "/de/" + serial));
        // Accepting clears the pending request to "" and adds the new parent to the list.
        assertEquals("", SettingsStore.getInstance(app).getPlinkPending());
        assertEquals(3, parents.getCount());

        // A message from requester p4 is seeded, and cancelling that request deletes
        // mn/kid1/ms/p4.
        db("mn/kid1/ms/p4/tx", "link me");
        linkRequest("p4", "x@example.com");
        click(in(R.id.btnCancel));
        assertNull(value("mn/kid1/ms/p4"));

        // Row 1 is the second parent; checking chPerms2 sets its rights to 8.
        tap(parents, 1);
        click(in(R.id.chPerms2));
        ok();
        pin("1234");
        assertEquals(8L, rights(eva));
        tap(parents, 1);
        // Removing asks for the pin and a confirmation, then deletes both the parent record and
        // its dp entry.
        click(in(R.id.btnDelete));
        pin("1234");
        ok();
        assertNull(at(Backend.PARENTS_ROOT, eva));
        assertNull(value("dp/" + eva + "/de/" + serial));
        assertEquals(2, parents.getCount());
    }

    @Test
    public void aGuestParentSeesOnlyItselfAndUnlinksItself() {
        String eva = FirebaseAuth.createUser("eva@example.com", "x");
        // The other parent holds admin 1 and order 0 while this one holds admin 2 and order 1, so
        // the list shows only this parent's own row.
        link(serial, eva, "eva@example.com", 1, 0);
        link(serial, uid, MAIL, 2, 1);
        listParents(serial);
        chat = Robolectric.buildService(FriendChatService.class).create();
        OtherParentActivity a = start(OtherParentActivity.class);
        ListView parents = a.findViewById(R.id.listaParent);
        assertEquals(1, parents.getCount());
        tap(parents, 0);
        // A parent removing itself gets no cancel button in its dialog.
        assertEquals(View.INVISIBLE, in(R.id.btnCancel).getVisibility());
        click(in(R.id.btnDelete));
        pin("1234");
        // Its only child is gone: the screens settle instead of asking for the parent list again and again.
        in(R.id.btnOk).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 tasks one by one instead of idling, so a handler that keeps posting
        // work fails the assertion below instead of never returning.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        assertNull(value("dp/" + uid + "/de/" + serial));
        assertNull(at(Backend.PARENTS_ROOT, uid));
        // With its only child gone, the selection is emptied and the screen finishes.
        assertEquals("", PhoneList.SELECTED);
        assertTrue(a.isFinishing());
    }
}
