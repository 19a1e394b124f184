/*
 * Shows the number lists for one call direction in two tabs and keeps them in step with the sync
 * layer. onCreate reads the kind extra, adds the two fragments for that direction and asks for
 * contacts permission. When online, it also opens the wait dialog and registers with the matching
 * list sync. The sync callbacks close that dialog, and onDataChanged reloads every CallsFragment.
 * syncCallback, added in onResume and removed in onPause, toggles the no-connection dialog while
 * resumed, re-registers and reloads on cancel, and closes the task on failure.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.PrimaryListSync;
import com.pelrelio.sync.SecondaryListSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The white and black number lists of one call direction for the selected device, in two tabs.
 * The "kind" extra picks the direction: 0 incoming (CallModeZero/One, PrimaryListSync), 1
 * outgoing (CallModeTwo/Three, SecondaryListSync). The lists reload after every snapshot.
 */
public class ActivityConfCall extends AppCompatActivity
        implements SyncListener, OnBackPressedListener {

    /**
     * 0 means incoming and any other value outgoing. Read once in onCreate from the "kind" extra,
     * which defaults to 0 when missing.
     */
    private int kind = 0;

    private TextView titleView;

    private WaitDialog waitDialog = null;

    private WaitDialog2 connectionHelper = null;

    private ChatSyncManager syncSession = null;

    private TabPagerAdapter pagerAdapter = null;

    private CallsFragment currentFragment = null;

    /**
     * True between onResume and onPause; only then may the connection dialog be shown or
     * dismissed.
     */
    private boolean resumed = false;

    StatusListener syncCallback = new StatusListener() {

        @Override
        public void onResult(boolean connected) {
            try {
                // Ignored while paused; onResume checks the network on its own.
                if (connectionHelper != null && resumed) {
                    if (!connected) {
                        connectionHelper.show();
                    } else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onFailure() {
            try {
                if (syncSession != null) {
                    syncSession.startPolling();
                    // Polling restarts first, then finishAndRemoveTask closes the whole task, not
                    // just this screen.
                    finishAndRemoveTask();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onCancelled() {
            try {
                updateTitle();
                (new ParentNotificationStore(ActivityConfCall.this, PhoneList.SELECTED)).showNext(ActivityConfCall.this);
                // Re-registers with notifyIfReady false, unlike the true used in onCreate, and
                // then reloads both pages directly.
                registerSync(false);
                refreshFragments();
            } catch (Exception ex) {
            }
        }

    };

    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(ActivityConfCall.this, 64, R.array.help_menucall,
                        new TouchHintLayout.OverlayListener() {
                        });
            } catch (Exception ex) {

            }
        }

        @Override
        public void onInfoClick() {
            try {
                // Uses the ROL_CHANGE_CALL role. The picker opens only when more than one device
                // exists.
                DeviceSelectDialog dialog = new DeviceSelectDialog(ActivityConfCall.this, ParentList.ROL_CHANGE_CALL);
                if (dialog.hasMultipleDevices()) {
                    dialog.show();
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Incoming lists go through PrimaryListSync, outgoing ones through SecondaryListSync.
     */
    private void registerSync(boolean notifyIfReady) {
        // Only kind 0 goes to PrimaryListSync; every other value, for example 1 or 2, goes to
        // SecondaryListSync.
        if (kind == 0) {
            PrimaryListSync.register(this, PhoneList.SELECTED, notifyIfReady, this);
        } else {
            SecondaryListSync.register(this, PhoneList.SELECTED, notifyIfReady, this);
        }
    }

    private void updateTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String nombre = settings.getChildName(PhoneList.SELECTED);
            boolean connected = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, titleView, nombre, connected);
        } catch (Exception ex) {

        }
    }

    /**
     * Both pages are kept alive, and either may be the one on screen, so both are reloaded.
     */
    private void refreshFragments() {
        try {
            // Walks every fragment the manager holds and skips those that are not CallsFragment.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CallsFragment) {
                    ((CallsFragment) fragment).refreshOnUiThread();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The page on screen, set by CallsFragment in onResume and cleared in onPause.
     */
    public void setCurrentFragment(CallsFragment fragment) {
        // Only stored here; reloads go through the fragment manager, not through this field.
        this.currentFragment = fragment;
    }

    /**
     * getItem and getPageTitle index two parallel lists by the same position, so a page and its
     * title must always be added together through addFragment.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            // Only the selected page reaches RESUMED and the other stays STARTED, which lets
            // CallsFragment's onResume and onPause track the page on screen.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncSession = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        // Without a session no layout, pager or wait dialog is built. The lifecycle methods then
        // meet null fields inside their try blocks.
        if (syncSession == null) {
            return;
        }
        kind = getIntent().getIntExtra("kind", 0);
        setContentView(R.layout.activity_conf_call);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        waitDialog = new WaitDialog(this, this);
        titleView = ActionBarHelper.setupTopBar(toolbar, this,
                getString(kind == 0 ? R.string.entrantes2 : R.string.salientes2), helpListener);
        updateTitle();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The selectable flag must be true, or the fragments never offer the add item.
        if (kind == 0) {
            // In both directions the white list is tab 0 and the black list is tab 1.
            pagerAdapter.addFragment(new CallModeZero(true), getString(R.string.listablancallamadas));
            pagerAdapter.addFragment(new CallModeOne(true), getString(R.string.listanegrallamadas));
        } else {
            pagerAdapter.addFragment(new CallModeTwo(true), getString(R.string.listablancallamadas));
            pagerAdapter.addFragment(new CallModeThree(true), getString(R.string.listanegrallamadas));
        }
        // With two pages, a limit of 1 keeps the other page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // The contacts row of the add dialog is disabled without this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100. The request is made on each onCreate while permission is missing,
            // and a refusal is not handled here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 100);
        }

        SyncUtils.runIfConnected(this, new SyncCallback() {
            @Override
            public boolean onFailure() {
                // Starting offline leaves the lists unloaded and opens no wait dialog; no error is
                // shown here.
                return false;
            }

            @Override
            public void onSuccess() {
                // Opened before registering so it covers the first load. onSyncFinished,
                // onSyncCancelled or onDataChanged releases it.
                waitDialog.show();
                registerSync(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            waitDialog.release(true);
            // Both syncs are unregistered whatever the kind, so the activity holds no registration
            // once destroyed.
            PrimaryListSync.unregister(this);
            SecondaryListSync.unregister(this);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            ActionBarHelper.adjustActionBar(this);
            if (!NetworkMonitor.isNetworkConnected(this)) {
                connectionHelper.show();
            }
            // Added after the network check and removed again in onPause.
            syncSession.addListener(syncCallback);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            connectionHelper.dismiss(true);
            syncSession.removeListener(syncCallback);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSyncStarted() {
        try {
            // Shown again each time the registered list sync starts a run.
            waitDialog.show();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSyncFinished() {
        try {
            waitDialog.release(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            waitDialog.release(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDataChanged() {
        // Pages reload before the dialog closes, so the new data is in place when the dialog goes
        // away.
        refreshFragments();
        try {
            waitDialog.release(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so every exit path plays the slide-right transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
