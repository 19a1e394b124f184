package com.pelrelio.parent.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.client.android.CaptureActivity;
import com.pelrelio.blabloo.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.FreshProcess;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.advanced.OtherParentActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The launcher as a parent goes through it: first start, registration, PIN login, PIN recovery, demo. */
@RunWith(RobolectricTestRunner.class)
public class SplashPhoneKidTest {
    private static final String MAIL = "ana@example.com";
    private static final String DEMO = "b00000000000000000000000000000000";
    private static final String CODE = "b0123456789abcdef0123456789abcdef";
    private final String serial = DurationOptions.transformCode(CODE);
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SplashPhoneKid> controller;
    private ServiceController<FriendChatService> chat;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        FirebaseStorage.resetForTests();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (chat != null) chat.destroy();
        UserSession.logout();
        ShadowLooper.idleMainLooper();
    }

    private SplashPhoneKid start() {
        controller = Robolectric.buildActivity(SplashPhoneKid.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller.get();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open dialog's field and presses its OK button. */
    private static void type(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        click(dialog.findViewById(R.id.btnOk));
    }

    /** Welcome, then terms and privacy read and ticked. */
    private SplashPhoneKid toTermsAccepted() {
        SplashPhoneKid a = start();
        click(a.findViewById(R.id.next));
        assertEquals(1, a.pager.getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
        click(a.findViewById(R.id.labelTerms));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        click(a.findViewById(R.id.labelPrivacy));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertTrue(((CheckedTextView) a.findViewById(R.id.chTerms)).isChecked());
        assertTrue(((CheckedTextView) a.findViewById(R.id.chPrivacy)).isChecked());
        return a;
    }

    /** Then the permissions granted one by one: the QR step. */
    private SplashPhoneKid toQrStep() {
        SplashPhoneKid a = toTermsAccepted();
        click(a.findViewById(R.id.next));
        assertEquals(2, a.pager.getCurrentItem());
        click(a.findViewById(R.id.next));
        for (int i = 0; i < 5; i++) {
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, a.pager.getCurrentItem());
        return a;
    }

    /** Next on the QR step: the Google account is picked, then the scanner reads the code. */
    private void scan(SplashPhoneKid a, String code) {
        click(a.findViewById(R.id.nextScan));
        ShadowActivity shadow = shadowOf(a);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, MAIL));
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
        ShadowLooper.idleMainLooper();
    }

    private void childPhoneWrites() {
        Map<String, Object> device = new HashMap<>();
        device.put("na", "Ana");
        device.put("uid", "kid1");
        FirebaseDatabase.getInstance().getReference("de/" + serial).setValue(device);
    }

    private void pinLogin(SplashPhoneKid a, String pin) {
        ((TextView) a.findViewById(R.id.nuevoRegistro)).setText(pin);
        click(a.findViewById(R.id.btnStart));
    }

    private void assertMainMenuStarted(SplashPhoneKid a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
    }

    /** What registration left behind: the account (still signed in), the linked device, the stored settings. */
    private SplashPhoneKid laterStart() {
        childPhoneWrites();
        String password = DurationOptions.hashWithSalt(MAIL, "1234");
        String uid = FirebaseAuth.createUser(MAIL, password);
        FirebaseDatabase.getInstance().getReference("dp/" + uid + "/de/" + serial).setValue(1);
        FirebaseDatabase.getInstance().getReference("dp/" + uid + "/na").setValue("Luis");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(MAIL, password);
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setAccountName(MAIL);
        settings.setPin("1234");
        settings.setPadreNombre("Luis");
        settings.setChildName(serial, "Ana");
        settings.setChildRegistered(serial);
        settings.setPhoneKidStart(true);
        new PhoneList(app).addDevice(serial, "");
        SplashPhoneKid a = start();
        assertEquals(7, a.pager.getCurrentItem());
        return a;
    }

    @Test
    public void firstStartReachesTheQrStep() {
        SplashPhoneKid a = toQrStep();
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextScan).getVisibility());
    }

    @Test
    public void oneSwipeFromTheTermsOnlyTurnsThePage() {
        SplashPhoneKid a = toTermsAccepted();
        // One leftward drag, delivered as the finger moves, with the screen redrawn in between.
        float[] xs = {400, 250, 200, 150, 100};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, xs[i], 300, 0));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, a.pager.getCurrentItem());
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void registrationMakesTheAccountLinksTheDeviceAndOpensTheMainMenu() {
        childPhoneWrites();
        SplashPhoneKid a = toQrStep();
        scan(a, CODE);
        assertEquals(5, a.pager.getCurrentItem());
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "1234");
        type(R.id.nuevoRegistro, "1234");
        String uid = FirebaseAuth.findUidByEmail(MAIL);
        assertNotNull(uid);
        assertTrue(FirebaseDatabase.getSnapshotNow("dp/" + uid + "/de/" + serial).exists());
        assertEquals(4, a.pager.getCurrentItem());
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "Luis");
        assertEquals("Luis", FirebaseDatabase.getSnapshotNow("dp/" + uid + "/na").getValue());
        assertEquals(7, a.pager.getCurrentItem());
        pinLogin(a, "1234");
        assertMainMenuStarted(a);
    }

    @Test
    public void invalidQrCodeIsRefused() {
        SplashPhoneKid a = toQrStep();
        scan(a, "not-a-code");
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(3, a.pager.getCurrentItem());
    }

    @Test
    public void unknownDeviceIsRefused() {
        SplashPhoneKid a = toQrStep();
        scan(a, CODE);
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "1234");
        type(R.id.nuevoRegistro, "1234");
        assertNull(FirebaseAuth.findUidByEmail(MAIL));
        assertEquals(9, a.pager.getCurrentItem());
    }

    @Test
    public void pinsThatDoNotMatchAreRefused() {
        childPhoneWrites();
        SplashPhoneKid a = toQrStep();
        scan(a, CODE);
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "1234");
        type(R.id.nuevoRegistro, "4321");
        assertEquals(a.getString(R.string.pinerror), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.findUidByEmail(MAIL));
    }

    @Test
    public void laterStartLogsInWithThePin() {
        SplashPhoneKid a = laterStart();
        pinLogin(a, "1234");
        assertMainMenuStarted(a);
    }

    @Test
    public void threeWrongPinsCloseTheLauncher() {
        SplashPhoneKid a = laterStart();
        TextView error = a.findViewById(R.id.txtError);
        pinLogin(a, "1111");
        assertEquals(a.getString(R.string.pinintento2), error.getText().toString());
        pinLogin(a, "2222");
        assertEquals(a.getString(R.string.pinintento3), error.getText().toString());
        pinLogin(a, "3333");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pinRecoveryMailGoesOnlyToTheAccountMail() {
        SplashPhoneKid a = laterStart();
        ViewGroup query = a.findViewById(R.id.queryLayout);
        View forgotPin = query.getChildAt(query.getChildCount() - 1);
        click(forgotPin);
        type(R.id.edCorreo, "otro@example.com");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg);
        assertEquals(a.getString(R.string.errormail), message.getText().toString());
        assertTrue(Backend.getSentRecoveryMails().isEmpty());
        click(forgotPin);
        type(R.id.edCorreo, MAIL);
        assertEquals(MAIL, Backend.getSentRecoveryMails().get(0).email);
        assertEquals(a.getString(R.string.enviomail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondParentWaitsUntilTheAdminAcceptsItsRequestInOtherParents() {
        childPhoneWrites();
        // The child's admin, linked earlier: its device entry, the backend's record and the child's room.
        String eva = FirebaseAuth.createUser("eva@example.com", "x");
        Map<String, Object> links = new HashMap<>();
        links.put("dp/" + eva + "/de/" + serial, 1);
        links.put(Backend.PARENTS_ROOT + "/" + serial + "/" + eva + "/admin", 1);
        links.put(Backend.PARENTS_ROOT + "/" + serial + "/" + eva + "/email", "eva@example.com");
        links.put("my/" + eva + "/cr/kid1", 1);
        links.put("mn/kid1/da/uids/" + eva, 1);
        FirebaseDatabase.getInstance().getReference().updateChildren(links);
        SplashPhoneKid a = toQrStep();
        scan(a, CODE);
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "1234");
        // The second PIN: page 9, where the launcher asks reg_device again each time de/<serial>
        // reports, until the request is accepted.
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nuevoRegistro)).setText("1234");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && a.pager.getCurrentItem() != 9; i++) looper.runOneTask();
        assertEquals(9, a.pager.getCurrentItem());
        String uid = FirebaseAuth.findUidByEmail(MAIL);
        assertFalse(FirebaseDatabase.getSnapshotNow("dp/" + uid + "/de/" + serial).exists());
        controller.destroy();
        controller = null;
        UserSession.logout();
        ShadowLooper.idleMainLooper();

        // The admin's phone: signed in with the child and its parents stored and its main menu's
        // sync manager; the host creates the chat service that the sync manager starts.
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setChildUid(serial, "kid1");
        settings.setChildUidReverse("kid1", serial);
        settings.setChildNumber(serial);
        new PhoneList(app).addDevice(serial, "");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("eva@example.com", "x");
        ChatSyncManager.startJobService(app);
        CloudCalls.listParents(app, serial, null);
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (chat == null) chat = Robolectric.buildService(FriendChatService.class, started).create();
        }
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification request = shadowOf(notifications).getNotification(-10000);
        Intent opened = shadowOf(request.contentIntent).getSavedIntent();
        Robolectric.buildActivity(OtherParentActivity.class, opened).setup();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.chPerms1));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        type(R.id.nuevoRegistro, "1234");
        assertEquals(1L, FirebaseDatabase.getSnapshotNow("dp/" + uid + "/de/" + serial).getValue());
        assertEquals(MAIL, FirebaseDatabase.getSnapshotNow(Backend.PARENTS_ROOT + "/" + serial + "/" + uid + "/email").getValue());
        assertEquals("", settings.getPlinkPending());
    }

    @Test
    public void demoCodeLeadsToTheMainMenuWithEveryWriteUnderTheDemoPrefix() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        SplashPhoneKid a = toQrStep();
        scan(a, DEMO);
        assertTrue(SettingsStore.getInstance(app).isDemo());
        assertEquals(5, a.pager.getCurrentItem());
        click(a.findViewById(R.id.next));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo);
        assertEquals(a.getString(R.string.menspin), title.getText().toString());
        type(R.id.nuevoRegistro, "1234");
        type(R.id.nuevoRegistro, "1234");
        // Signed in with the server's demo account, the demo device is linked under the demo prefix only.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, FirebaseAuth.findUidByEmail("demo@demo-user.example"));
        String prefix = "dm/" + DurationOptions.md5Hex("0123456789abcdef") + "/";
        assertTrue(FirebaseDatabase.getSnapshotNow(prefix + "dp/" + uid + "/de/" + DEMO).exists());
        click(a.findViewById(R.id.next));
        type(R.id.nuevoRegistro, "Luis");
        assertEquals("Luis", FirebaseDatabase.getSnapshotNow(prefix + "dp/" + uid + "/na").getValue());
        pinLogin(a, "1234");
        assertMainMenuStarted(a);
        for (String root : new String[]{"dp", "de", "my", "mn", "ap"}) {
            assertFalse(root, FirebaseDatabase.getSnapshotNow(root).exists());
        }
    }
}
