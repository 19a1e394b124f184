/*
 * Robolectric tests of the family chat screens, run against database and storage state that the
 * test seeds and reads directly. setUp builds a signed-in parent with one registered child whose
 * chat room and names already exist. Each test then reaches the chat through open or through the
 * real menu path, drives views and dialogs, and checks both what is shown and what was written
 * under mn/ and my/. Helpers measure and lay out lists, so only rows that fit a 480 by 800 area
 * count. Every controller and the chat service are torn down after each test.
 */
package com.pelrelio.familychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.MessageCipher;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.familychat.ui.ChatFragment;
import com.pelrelio.familychat.ui.ChatInfoFragment;
import com.pelrelio.familychat.ui.FriendsFragment;
import com.pelrelio.familychat.ui.GroupChatFragment;
import com.pelrelio.familychat.ui.GroupViewHolder;
import com.pelrelio.familychat.ui.RegisterActivity;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.FreshProcess;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.register.SplashPhoneKid;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The family chat as the main menu opens it; the chat service is created as the host would. */
@RunWith(RobolectricTestRunner.class)
public class FamilyChatTest {
    private static final String MAIL = "luis@example.com";
    /**
     * The device key shared by de/, dp/, SettingsStore and the group "de" assertions; because it
     * comes from transformCode, tests compare against this field rather than the literal.
     */
    private final String serial = DurationOptions.transformCode("b0123456789abcdef0123456789abcdef");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that is built is kept here, so tearDown can pause, stop and destroy it even
     * when a test fails.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Built at most once per test, by hostStartsTheChat.
     */
    private ServiceController<FriendChatService> service;
    private String uid;
    private String kid;
    /**
     * The root folder for the storage files that the avatar test reads back.
     */
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        // No local chat store yet either.
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        uid = FreshProcess.signIn(MAIL, "1234");
        // Built from the first eight characters of the uid, so it needs a uid of at least that
        // length and changes with each sign-in.
        kid = "kid" + uid.substring(0, 8);
        // The child's phone, named "Ana" (de, and the chat name paths ChildProfileSync.setChildName writes).
        db("de/" + serial, map("na", "Ana", "uid", kid, "fc", 1));
        db("my/" + kid, map("na", "Ana"));
        // The child's room lists both the child and the parent as members, which is why it appears
        // in the parent's groups list.
        db("mn/" + kid + "/da", map("na", "Ana", "uids", map(kid, 1, uid, 1)));
        // What reg_device and the parent's name step leave.
        db("dp/" + uid, map("na", "Luis", "de", map(serial, 1)));
        db("my/" + uid, map("na", "Luis", "cr", map(kid, 1)));
        // The parent's own room has only the parent as a member; together with the child's room it
        // gives the two rows that every rooms assertion expects.
        db("mn/" + uid + "/da", map("na", "Luis", "uids", map(uid, 1)));
        // What ChildProfileSync stores from de/<serial>, and the selected child.
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setChildName(serial, "Ana");
        settings.setChildUid(serial, kid);
        settings.setChildUidReverse(kid, serial);
        // The child must also be in the device list, here with an empty second value.
        new PhoneList(app).addDevice(serial, "");
        settings.setChildNumber(serial);
    }

    @After
    public void tearDown() {
        // Activities are torn down first, then the service, then storage and sign-in are reset;
        // the final idle flushes work posted during shutdown, such as UserSession.attach's
        // delivery.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        if (service != null) service.destroy();
        FirebaseStorage.setRootFolderForTests(null);
        UserSession.logout();
        idle();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs, so map("na", "x", "fc", 1) gives {na=x, fc=1};
        // an odd count throws on the missing value, and a repeated key keeps the later value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static DataSnapshot snap(String path) {
        // Reads the current stored value immediately, so an assertion right after a click sees
        // what that click wrote.
        return FirebaseDatabase.getSnapshotNow(path);
    }

    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static void idle() {
        // Runs only the main looper tasks due within 200 ms; longer delays need the explicit
        // longer idles used in some tests.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private static void click(View v) {
        v.performClick();
        // Idling after the click lets posted UI work and database callbacks finish before the next
        // assertion.
        idle();
    }

    /** A message of the child, written the way ChatSync.sendMessage writes it on the child's phone. */
    private String childWrites(String text, long ts) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String id = root.push().getKey();
        // All of the message's fields go under one pushed id in one update, so the message appears
        // complete.
        String p = "mn/" + kid + "/ms/" + id + "/";
        // tx is encrypted with the child's uid, ts is the caller's time so tests control the
        // order, tm is the server time, and re/<kid> 3 is the value the tests elsewhere use for a
        // message read by that member.
        root.updateChildren(map(p + "se", kid, p + "ki", 0,
                p + "tx", MessageCipher.encrypt(kid, text), p + "ts", ts, p + "tm", ServerValue.TIMESTAMP, p + "re/" + kid, 3));
        return id;
    }

    private String ownText() {
        for (DataSnapshot m : snap("mn/" + kid + "/ms").getChildren()) {
            // Returns the first message the parent sent, decrypted with the parent's uid, or null
            // when the parent has sent none.
            if (uid.equals(m.child("se").getValue())) return MessageCipher.decrypt(uid, (String) m.child("tx").getValue());
        }
        return null;
    }

    /** The host's part: the chat service that the app started is created. */
    private void hostStartsTheChat() {
        Intent intent;
        // Drains every queued service start; only the first one builds the service, and later
        // intents are consumed and ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(FriendChatService.class, intent).create();
        }
        idle();
    }

    /** The chat opened from the main menu (or by a share), its sync manager made at sign-in. */
    private MainChatActivity open(Intent intent) {
        // The order matters: the sync manager queues its service start, the host creates the
        // service, and only then is the activity built, so the chat finds a running service. A
        // null intent opens the chat without a share.
        ChatSyncManager.startJobService(app);
        hostStartsTheChat();
        ActivityController<MainChatActivity> c = Robolectric.buildActivity(MainChatActivity.class, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    private static <T extends Fragment> T page(MainChatActivity a, Class<T> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of the class; an absent page fails with the
            // class's simple name.
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError(cls.getSimpleName());
    }

    /** The page's list, laid out on a phone screen. */
    private static RecyclerView list(MainChatActivity a, Class<? extends Fragment> cls, int id) {
        RecyclerView list = page(a, cls).getView().findViewById(id);
        // Measuring and laying out at 480 by 800 turns the visible rows into children; calling
        // this again after a scroll rebinds the rows to the new position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The text of view id in each row of the list. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only laid-out rows are read, so a long list yields just the rows that fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> rooms(MainChatActivity a) {
        return texts(list(a, GroupChatFragment.class, R.id.recycleListGroup), R.id.txtName);
    }

    /** The row of the groups list that shows this name. */
    private static GroupViewHolder room(MainChatActivity a, String name) {
        RecyclerView list = list(a, GroupChatFragment.class, R.id.recycleListGroup);
        // The index from rooms matches the child index because both read the same laid-out rows,
        // so the named row must be visible.
        return (GroupViewHolder) list.getChildViewHolder(list.getChildAt(rooms(a).indexOf(name)));
    }

    /** The bubbles shown in the open room; the parent's own ones start with "me:". */
    private static List<String> bubbles(MainChatActivity a) {
        RecyclerView list = list(a, ChatFragment.class, R.id.recyclerChat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView own = list.getChildAt(i).findViewById(R.id.textContentUser);
            // A row with the user text view is the parent's own and gets the "me:" prefix; every
            // other row must have the friend text view.
            texts.add(own != null ? "me:" + own.getText()
                    : ((TextView) list.getChildAt(i).findViewById(R.id.textContentFriend)).getText().toString());
        }
        return texts;
    }

    private static void typeIn(String text) {
        // Fills the text field of the latest dialog and presses its OK button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.nuevoRegistro)).setText(text);
        click(d.findViewById(R.id.btnOk));
    }

    /** Taps the member picker's row of this user or child. */
    private static void tick(Dialog d, String id) {
        ListView rows = d.findViewById(R.id.listaOpc);
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks every row whose member id matches, which is a single row for a unique id.
            if (((ChatMember) rows.getItemAtPosition(i)).id.equals(id)) rows.performItemClick(null, i, i);
        }
    }

    /**
     * The latest dialog must be an androidx AlertDialog, and its positive button is pressed.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void afterThePinLoginTheMenuCountsUnreadAndTheFirstOpeningListsChatsAndFriends() {
        // A friend account with id "p2" + uid and a name, plus one unread message from the child,
        // produce the badge and the friends list checked below.
        db("my/" + uid + "/fr/p2" + uid, 1);
        db("my/p2" + uid, map("na", "Marta"));
        childWrites("Hola", System.currentTimeMillis());
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setPadreNombre("Luis");
        settings.setChildRegistered(serial);
        // These settings send the splash screen to its PIN step for a registered child.
        settings.setPhoneKidStart(true);
        ActivityController<SplashPhoneKid> splash = Robolectric.buildActivity(SplashPhoneKid.class).setup();
        started.add(splash);
        // Three seconds of main looper work let the splash screen reach its PIN field.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ((TextView) splash.get().findViewById(R.id.nuevoRegistro)).setText("1234");
        click(splash.get().findViewById(R.id.btnStart));
        hostStartsTheChat();
        ActivityController<Main2Activity> menu = Robolectric.buildActivity(Main2Activity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        started.add(menu);
        idle();
        GridView grid = menu.get().findViewById(R.id.listGrid);
        // The messages tile is found by its title, because its grid position is not fixed.
        int chat = 0;
        while (!((MainOption) grid.getItemAtPosition(chat)).getTitle().equals(menu.get().getString(R.string.mensajes))) chat++;
        // The single message the child wrote counts as one unread.
        assertEquals(1, ((MainOption) grid.getItemAtPosition(chat)).getBadgeCount());
        grid.performItemClick(null, chat, chat);
        ActivityController<MainChatActivity> c = Robolectric.buildActivity(MainChatActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup();
        started.add(c);
        idle();
        // The child's room comes before the parent's own room; the tab selected next, tab 1, is
        // the friends page.
        assertEquals(Arrays.asList("Ana", "Luis"), rooms(c.get()));
        ((TabLayout) c.get().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // The friends page lists the child and the added friend.
        assertEquals(Arrays.asList("Ana", "Marta"), texts(list(c.get(), FriendsFragment.class, R.id.recycleListFriend), R.id.txtName));
    }

    @Test
    public void groupsListOpensARoomShowsItsMessagesMarksThemReadAndLoadsOlderOnes() {
        long now = System.currentTimeMillis();
        String last = null;
        // Timestamps run one minute apart, from m0 forty minutes ago to m39 one minute ago, so m39
        // is the newest and last holds its id.
        for (int i = 0; i < 40; i++) last = childWrites("m" + i, now - (40 - i) * 60000L);
        MainChatActivity a = open(null);
        assertEquals(2, rooms(a).size());
        // All forty messages are unread before the room is opened.
        assertEquals("40", room(a, "Ana").countText.getText().toString());
        click(room(a, "Ana").roomItem);
        assertEquals(kid, a.getCurrentChatId());
        assertEquals("Ana", ((TextView) a.findViewById(R.id.logoTitle)).getText().toString());
        assertTrue(bubbles(a).contains("m39"));
        // Opening the room marks the newest message as read by the parent with the value 3.
        assertEquals(3L, snap("mn/" + kid + "/ms/" + last + "/re/" + uid).getValue());
        RecyclerView list = list(a, ChatFragment.class, R.id.recyclerChat);
        // Only the newest part of the history is loaded at first.
        assertTrue(list.getAdapter().getItemCount() < 40);
        // Scrolling to the top shows the older messages.
        list.scrollToPosition(0);
        idle();
        // A new layout is needed for the scroll to take effect before the rows are read.
        list(a, ChatFragment.class, R.id.recyclerChat);
        assertEquals(40, list.getAdapter().getItemCount());
        // Once the older messages load, the oldest one heads the list.
        assertEquals("m0", bubbles(a).get(0));
    }

    @Test
    public void aMessageIsSentAndTheChildsAnswerIsShown() {
        MainChatActivity a = open(null);
        click(room(a, "Ana").roomItem);
        View room = page(a, ChatFragment.class).getView();
        ((EditText) room.findViewById(R.id.editWriteMessage)).setText(" Hola Ana ");
        // The surrounding spaces are trimmed before sending, as the assertion on the stored text
        // shows.
        click(room.findViewById(R.id.btnSend));
        assertEquals("Hola Ana", ownText());
        assertEquals("[me:Hola Ana]", bubbles(a).toString());
        // The server's echo makes it sent; the child reading it makes it read.
        assertEquals(R.drawable.ic_check_circle3_disabled_black_24dp, tick(a));
        // The tick shows its disabled image until this loop marks every message in the room as
        // read by the child, as the child's phone would.
        for (DataSnapshot m : snap("mn/" + kid + "/ms").getChildren()) db("mn/" + kid + "/ms/" + m.getKey() + "/re/" + kid, 3);
        idle();
        assertEquals(R.drawable.ic_check_circle3_black_24dp, tick(a));
        childWrites("Hola papa", System.currentTimeMillis());
        idle();
        // The child's reply follows the parent's bubble.
        assertEquals("[me:Hola Ana, Hola papa]", bubbles(a).toString());
    }

    /** The tick image of the open room's first bubble, the parent's own. */
    private static int tick(MainChatActivity a) {
        // Uses the first laid-out row, which in this test is the parent's only message.
        ImageView tick = list(a, ChatFragment.class, R.id.recyclerChat).getChildAt(0).findViewById(R.id.imgTick);
        return shadowOf(tick.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aGroupIsCreatedWithMembersRenamedEditedAndDeleted() {
        String marta = "p2" + uid;
        db("my/" + uid + "/fr/" + marta, 1);
        db("my/" + marta, map("na", "Marta"));
        // Marta's own group of the same child, with the parent as a member.
        db("mn/futbol/da", map("na", "Futbol", "de", serial, "uids", map(marta, 1, uid, 1, kid, 1)));
        db("my/" + marta + "/gr/futbol", 1);
        // The friend's group carries the child's device key; the parent lists it with 0 and the
        // friend with 1, and only the parent's own group is later expected to offer delete.
        db("my/" + uid + "/gr/futbol", 0);
        MainChatActivity a = open(null);
        // Before any group exists, the child's row offers the action that creates one.
        assertEquals(View.VISIBLE, room(a, "Ana").moreActionButton.getVisibility());
        shadowOf(a).clickMenuItem(R.id.mnuProfile);
        idle();
        View info = page(a, ChatInfoFragment.class).getView();
        // New group: the child, a name, then the members (child and parent ticked).
        click(info.findViewById(R.id.imgMembers));
        Dialog picker = ShadowDialog.getLatestDialog();
        tick(picker, kid);
        click(picker.findViewById(R.id.btnOk));
        typeIn("Familia");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        String group = null;
        // The new group's key is a pushed id, so it is found as the parent's group entry other
        // than futbol.
        for (DataSnapshot g : snap("my/" + uid + "/gr").getChildren()) if (!g.getKey().equals("futbol")) group = g.getKey();
        DataSnapshot data = snap("mn/" + group + "/da");
        assertEquals("Familia", data.child("na").getValue());
        assertEquals(serial, data.child("de").getValue());
        // Only the ticked child is added; the friend stays out until the edit below.
        assertTrue(data.child("uids/" + kid).exists() && !data.child("uids/" + marta).exists());

        a.onBackPressed();
        idle();
        // One group per child: the child's row offers no second one.
        assertEquals(View.GONE, room(a, "Ana").moreActionButton.getVisibility());
        // Long-pressing a row opens its context menu as a list dialog.
        room(a, "Familia").itemView.showContextMenu();
        // Its row menu: "Edit group".
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        TextView name = info.findViewById(R.id.tv_username);
        assertEquals("Familia", name.getText().toString());
        // Tapping the name opens the text dialog; the new name is written to the group data and
        // shown at once.
        click(name);
        typeIn("Casa");
        assertEquals("Casa", snap("mn/" + group + "/da/na").getValue());
        assertEquals("Casa", name.getText().toString());
        click(info.findViewById(R.id.imgMembers));
        Dialog members = ShadowDialog.getLatestDialog();
        // Adding the friend writes both the member entry and the friend's own group entry.
        tick(members, marta);
        click(members.findViewById(R.id.btnOk));
        assertTrue(snap("mn/" + group + "/da/uids/" + marta).exists());
        assertTrue(snap("my/" + marta + "/gr/" + group).exists());

        a.onBackPressed();
        idle();
        // Only the own group offers delete, and deleting it leaves Marta's.
        assertEquals(View.GONE, room(a, "Futbol").moreDeleteButton.getVisibility());
        // Delete asks for confirmation, then removes the group data and the parent's entry, while
        // the other group and its entry remain.
        click(room(a, "Casa").moreDeleteButton);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertFalse(snap("mn/" + group).exists());
        assertFalse(snap("my/" + uid + "/gr/" + group).exists());
        assertTrue(snap("mn/futbol").exists() && snap("my/" + uid + "/gr/futbol").exists());
        assertFalse(rooms(a).contains("Casa"));
    }

    /** A photo, red on the left and blue on the right. */
    private static Bitmap photo() {
        // Red where x < 32 and blue elsewhere, so the sample at (20, 20) is red in the upright
        // image.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.BLUE);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 64; y++) b.setPixel(x, y, Color.RED);
        return b;
    }

    private byte[] storedAvatar() throws Exception {
        File file = new File(FirebaseStorage.getRootFolder(), "avatar/" + uid + ".png");
        // Gives null when no avatar file exists, which is how the deletion is checked.
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private int storedColor() throws Exception {
        byte[] png = storedAvatar();
        // Needs a stored avatar; the sampled pixel lies in the red half of the upright photo.
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(20, 20);
    }

    @Test
    public void ownAvatarFromCameraIsRotatedReplacedFromTheGalleryAndDeleted() throws Exception {
        // Avatar uploads land in the temporary folder, so the test can read the stored PNG.
        FirebaseStorage.setRootFolderForTests(storage.getRoot());
        // Registering a camera activity makes the capture intent resolvable, so the app can start
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Shot"));
        // The main menu has made the sync manager, whose worker loads the avatars.
        ChatSyncManager.startJobService(app);
        MainChatActivity a = open(null);
        shadowOf(a).clickMenuItem(R.id.mnuProfile);
        idle();
        View info = page(a, ChatInfoFragment.class).getView();

        click(info.findViewById(R.id.imgCamera));
        confirm();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        idle();
        // The stored avatar must show the red half of the captured photo.
        assertEquals(Color.RED, storedColor());
        // The upright bytes are kept both to compare against after rotation and to serve as the
        // gallery image later.
        byte[] upright = storedAvatar();

        // Rotating needs the avatar back from storage in the cache (worker thread).
        for (int i = 0; i < 100 && ImageCache.getDrawable(app, uid, true, false) == null; i++) {
            // Each try sleeps 50 ms of real time for the worker thread, then runs 1.1 s of looper
            // time, for at most 100 tries, until the cache holds the avatar.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        }
        click(info.findViewById(R.id.imgRotate));
        // Rotation rewrites the stored file, so its bytes change.
        assertFalse(Arrays.equals(upright, storedAvatar()));

        Uri picked = Uri.parse("content://media/external/images/7");
        // The content resolver returns the upright bytes for the picked image.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(upright));
        click(info.findViewById(R.id.imgGalery));
        confirm();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // The gallery pick goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(Color.RED, storedColor());

        click(info.findViewById(R.id.imgDelete));
        confirm();
        // Deleting removes the file from storage.
        assertNull(storedAvatar());
    }

    @Test
    public void olderMessagesAreShownOnceWhenANewOneArrivesBetweenTwoScrollsToTheTop() {
        long t = System.currentTimeMillis() - 100000;
        // Timestamps one millisecond apart keep the forty messages in order.
        for (int i = 0; i < 40; i++) childWrites("m" + i, t + i);
        MainChatActivity a = open(null);
        click(room(a, "Ana").roomItem);
        RecyclerView chat = list(a, ChatFragment.class, R.id.recyclerChat);
        // Each scroll to the top shows up to 15 older messages.
        for (int i = 0; i < 3; i++) {
            // Scrolling to the bottom first makes the next scroll to the top a fresh move that
            // triggers another load.
            chat.scrollToPosition(chat.getAdapter().getItemCount() - 1);
            list(a, ChatFragment.class, R.id.recyclerChat);
            chat.scrollToPosition(0);
            list(a, ChatFragment.class, R.id.recyclerChat);
            idle();
        }
        // Three loads bring in the whole history.
        assertEquals(40, chat.getAdapter().getItemCount());
        // Its timestamp, t + 50, is newer than every earlier message.
        childWrites("new", t + 50);
        idle();
        list(a, ChatFragment.class, R.id.recyclerChat);
        chat.scrollToPosition(0);
        list(a, ChatFragment.class, R.id.recyclerChat);
        idle();
        // Exactly one more message and no repeats: the older messages are not added again.
        assertEquals(41, chat.getAdapter().getItemCount());
    }

    @Test
    public void textSharedFromAnotherAppGoesIntoTheRoomOpenedNext() {
        // A plain-text share makes the chat hold the text for the next room that is opened.
        MainChatActivity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/x"));
        // A full second of looper time runs the work queued for the share.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(room(a, "Ana").roomItem);
        // Opening the room sends the shared text as the parent's message.
        assertEquals("https://example.com/x", ownText());
        assertEquals("[me:https://example.com/x]", bubbles(a).toString());
    }

    @Test
    public void friendsListShowsTheFriendsAndATapOpensTheirRoom() {
        db("my/" + uid + "/fr/p2" + uid, 1);
        db("my/p2" + uid, map("na", "Marta"));
        MainChatActivity a = open(null);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView list = list(a, FriendsFragment.class, R.id.recycleListFriend);
        assertEquals(Arrays.asList("Ana", "Marta"), texts(list, R.id.txtName));
        // The first row is the child, and tapping it opens the child's room.
        click(list.getChildAt(0));
        assertEquals(kid, a.getCurrentChatId());
        assertEquals("Ana", ((TextView) a.findViewById(R.id.logoTitle)).getText().toString());
    }

    @Test
    public void chatSignUpScreenReturnsTheNameAndPassword() {
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        started.add(c);
        RegisterActivity r = c.get();
        ((EditText) r.findViewById(R.id.et_username)).setText("Luis");
        ((EditText) r.findViewById(R.id.et_password)).setText("secreto");
        ((EditText) r.findViewById(R.id.et_repeatpassword)).setText("secrteo");
        // The repeated password differs from the first one, so the screen stays open.
        click(r.findViewById(R.id.bt_go));
        assertFalse(r.isFinishing());
        ((EditText) r.findViewById(R.id.et_repeatpassword)).setText("secreto");
        click(r.findViewById(R.id.bt_go));
        // With matching passwords the screen finishes and returns the name, the password and
        // REGISTER_TAG under the AppFonts extras.
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        Intent result = shadowOf(r).getResultIntent();
        assertEquals("Luis", result.getStringExtra(AppFonts.EXTRA_USERNAME));
        assertEquals("secreto", result.getStringExtra(AppFonts.EXTRA_PASSWORD));
        assertEquals(RegisterActivity.REGISTER_TAG, result.getStringExtra(AppFonts.EXTRA_ACTION));
    }
}
