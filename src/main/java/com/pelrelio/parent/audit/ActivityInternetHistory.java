/*
 * Shows the internet history for the selected child phone as two swipeable tabs under a toolbar
 * that carries the child's name and connection status. onCreate builds the views only when a sync
 * session exists. Once connectivity is confirmed, it shows the loader and starts FilterHistorySync
 * listening, with this activity as the SyncListener. Sync callbacks show or release that shared
 * loader, and onDataChanged refreshes the fragment last registered through setCurrentFragment. The
 * session StatusListener is registered in onResume and removed in onPause. The _resumed flag keeps
 * its connection dialog from reacting while the screen is in the background.
 */
package com.pelrelio.parent.audit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.pelrelio.sync.FilterHistorySync;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the SyncListener for FilterHistorySync and as the back-press listener for both wait
 * dialogs, which close the screen.
 */
public class ActivityInternetHistory extends AppCompatActivity implements SyncListener, OnBackPressedListener {
    /**
     * Set through setCurrentFragment, and onDataChanged refreshes only this fragment; while it is
     * null, a data change refreshes no tab.
     */
    FilterHistoryFragment currentFragment = null;
    private WaitDialog loader = null;
    private TextView _toolbarTitle;
    /**
     * Dialog shown while the connection is down. It is created before the session check, so it
     * exists in every lifecycle callback even when no session was obtained.
     */
    private WaitDialog2 _sessionHelper = null;
    /**
     * True only between onResume and onPause; while it is false, onResult ignores connection
     * changes.
     */
    private boolean _resumed = false;
    private ChatSyncManager _session = null;
    private Toolbar toolbar;
    private MenuItem historyMenuItem;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    InternetHistoryTabAdapter pagerAdapter = null;

    StatusListener sessionListener=new StatusListener() {
        @Override
        public void onResult(final boolean a_isConnected) {
            try {
                if (_sessionHelper==null||!_resumed)
                    return;
                if (!a_isConnected) {
                    _sessionHelper.show();
                }
                else {
                    _sessionHelper.dismiss(true);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure() {
            try {
                if (_session != null) {
                    _session.startPolling();
                    finishAndRemoveTask();
                }
            }
            catch (Exception ee) {}
        }

        @Override
        public void onCancelled() {
            try {
                updateTitle();
                ParentNotificationStore parentNotificationStore = new ParentNotificationStore(ActivityInternetHistory.this, PhoneList.SELECTED);
                parentNotificationStore.showNext(ActivityInternetHistory.this);

                FilterHistorySync.startListening(ActivityInternetHistory.this, PhoneList.SELECTED, false, ActivityInternetHistory.this);
                refreshFragments();
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Tabs appear in the order they are added, PendingListFragment first and
     * TabbedFilterHistoryFragment second. Both are added before setAdapter because the pager reads
     * getCount from the adapter's lists.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new InternetHistoryTabAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new PendingListFragment(), getString(R.string.todo));
        pagerAdapter.addFragment(new TabbedFilterHistoryFragment(), getString(R.string.bloqueadas2));
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null session skips all view setup, so loader, toolbar and pager stay null; later
        // callbacks then throw inside their try blocks and do nothing.
        _session = ChatSyncManager.getInstanceOrRedirect(this);
        _sessionHelper = new WaitDialog2(this, this);
        if (_session!=null) {
            setContentView(R.layout.activity_historial_internet);
            findViewById(R.id.baseLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            loader = new WaitDialog(this, this);
            _toolbarTitle = ActionBarHelper.setupTopBar(toolbar, this, getString(R.string.historialinternet), helpListener);
            updateTitle();

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // With only two pages, a limit of 3 keeps both tab fragments created while the user
            // switches tabs.
            viewPager.setOffscreenPageLimit(3);
            setupViewPager(viewPager);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // The tab layout's first child is the strip that holds one view per tab. Each tab gets
            // 15 px left and right margins, which requires its layout params to be
            // MarginLayoutParams.
            for(int i=0; i < tabLayout.getTabCount(); i++) {
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }

            // The loader and the first history listen start only once connectivity is confirmed.
            // Offline, onFailure does nothing.
            SyncUtils.runIfConnected(this, new SyncCallback() {
                @Override
                public boolean onFailure() { return false; }
                @Override
                public void onSuccess() {
                    loader.show();
                    FilterHistorySync.startListening(ActivityInternetHistory.this, PhoneList.SELECTED, true, ActivityInternetHistory.this);
                }
            });
        }
    }

    /**
     * Reads the selected child's name and connection flag from SettingsStore on each call, so the
     * toolbar shows the latest stored state; any exception leaves the title as it was.
     */
    private void updateTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(ActivityInternetHistory.this);
            String name = settings.getChildName(PhoneList.SELECTED);
            boolean connected = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(ActivityInternetHistory.this, _toolbarTitle, name, connected);
        } catch (Exception ee) {
        }
    }

    /**
     * Toolbar callbacks: a title tap opens this screen's help overlay, and an info tap opens
     * device selection only when more than one device is available.
     */
    ActionBarHelper.ActionBarListener helpListener =new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(ActivityInternetHistory.this, 64, R.array.help_internethistory, new TouchHintLayout.OverlayListener(){});
            } catch (Exception e) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog bd = new DeviceSelectDialog(ActivityInternetHistory.this, ParentList.ROL_CHANGE_INTERNET);
                if (bd.hasMultipleDevices())
                    bd.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Releases the loader and unregisters this activity from FilterHistorySync so no sync callback
     * reaches a destroyed screen.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            loader.release(true);
            FilterHistorySync.removeListener(this);
        } catch (Exception ee) {
        }
    }

    /**
     * The history and load items are consumed without any action; every other item goes to the
     * default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mnuHistorial) {
            return true;
        } else if (itemId == R.id.mnuCargar) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hist_internet, menu);
        menu.findItem(R.id.mnuGuardar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        // MenuItem.setVisible returns the same item, so the hidden history entry is hidden and
        // stored in one step.
        setHistoryMenuItem(menu.findItem(R.id.mnuHistorial).setVisible(false));
        return true;
    }

    @Override public void onPause(){
        super.onPause();
        try {
            // Cleared first, so any connection result arriving during teardown is ignored by
            // onResult.
            _resumed = false;
            _sessionHelper.dismiss(true);
            _session.removeListener(sessionListener);
        } catch (Exception e) {
        }
    }

    @Override public void onResume(){
        super.onResume();
        try {
            // Set before the listener is registered, so the first onResult delivered can already
            // toggle the dialog.
            _resumed = true;
            ActionBarHelper.adjustActionBar(this);
            // When offline, the dialog is shown at once instead of waiting for the session to
            // report the lost connection.
            if (!(NetworkMonitor.isNetworkConnected(this))) {
                _sessionHelper.show();
            }
            _session.addListener(sessionListener);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps prebuilt fragments and their titles in two parallel lists indexed by tab position.
     * FragmentPagerAdapter calls getItem only for a position with no fragment already in the
     * FragmentManager, so after a restore the live fragment can differ from the one in this list.
     */
    class InternetHistoryTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Only the visible tab's fragment is moved to RESUMED; the others stay at STARTED.
         */
        public InternetHistoryTabAdapter(FragmentManager fm) { super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }

        @Override
        public int getCount() { return fragments.size(); }

        @Override
        public Fragment getItem(int i) { return fragments.get(i); }

        @Override public CharSequence getPageTitle(int position) { return titles.get(position); }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * The two steps sit in separate try blocks, so the loader is released even when the fragment
     * refresh throws.
     */
    @Override
    public void onDataChanged() {
        try {
            if (currentFragment != null)
                currentFragment.refreshIfActive();
        } catch (Exception e) {
        }
        try {
            loader.release(true);
        } catch (Exception e) {
        }
    }

    /**
     * The cast expects every tab to be a FilterHistoryFragment, and any exception silently ends
     * the loop at that tab.
     */
    private void refreshFragments() {
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ((FilterHistoryFragment)pagerAdapter.getItem(i)).refreshIfActive();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The loader appears on each sync start and is released on finish, on cancel or on a data
     * change.
     */
    @Override
    public void onSyncStarted() {
        try {
            loader.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncFinished() {
        try {
            loader.release(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            loader.release(true);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Pressing back on either wait dialog closes this screen.
     */
    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    /**
     * Chooses the tab that onDataChanged refreshes; passing null stops those refreshes.
     */
    public void setCurrentFragment(FilterHistoryFragment fragment) {
        currentFragment = fragment;
    }

    public void setHistoryMenuItem(MenuItem menuItem) { historyMenuItem = menuItem; }
}
