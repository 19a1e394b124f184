/*
 * Shows analysis for the selected child phone as three chart tabs, with a toolbar for the child's
 * name and connection status. Its session handling mirrors the internet history screen: views are
 * built only with a session, and the connection dialog is guarded by _resumed and registered
 * between onResume and onPause. Once connectivity is confirmed, it shows the loader, starts
 * FilterHistorySync listening and resumes IconCache. Because the charts have no refresh call,
 * onDataChanged redraws them by detaching and attaching each added fragment, then releases the
 * loader.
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
import com.pelrelio.sync.IconCache;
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
 * dialogs.
 */
public class AnalisisActivity extends AppCompatActivity implements SyncListener, OnBackPressedListener {
    private WaitDialog loader = null;
    private WaitDialog2 _sessionHelper = null;
    /**
     * True only while the screen is resumed; onResult leaves the connection dialog alone
     * otherwise.
     */
    private boolean _resumed = false;
    private ChatSyncManager _session = null;
    private TextView _toolbarTitle;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AnalisisTabAdapter adapter = null;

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
                ParentNotificationStore parentNotificationStore = new ParentNotificationStore(AnalisisActivity.this, PhoneList.SELECTED);
                parentNotificationStore.showNext(AnalisisActivity.this);

                FilterHistorySync.startListening(AnalisisActivity.this, PhoneList.SELECTED, false, AnalisisActivity.this);
                onSyncComplete();
            }
            catch (Exception ee) { }
        }
    };

    /**
     * Three tabs in fixed order, sites, apps and searches by their titles; all are added before
     * setAdapter reads the count.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new AnalisisTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new AppUsageChartFragment(), getString(R.string.topsitios));
        adapter.addFragment(new AppsAnalysisFragment(), getString(R.string.topapps));
        adapter.addFragment(new BlockedAnalysisFragment(), getString(R.string.topbusquedas));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a null session, no layout, loader or pager is created, and every later callback
        // fails inside its try block without effect.
        _session = ChatSyncManager.getInstanceOrRedirect(this);
        _sessionHelper = new WaitDialog2(this, this);
        if (_session!=null) {
            setContentView(R.layout.activity_analisis2);
            findViewById(R.id.baseLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            loader = new WaitDialog(this, this);
            _toolbarTitle =  ActionBarHelper.setupTopBar(toolbar, this, getString(R.string.analisis), helpListener);
            updateTitle();

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // With exactly three pages, this limit keeps every chart fragment alive, so
            // onDataChanged can find all of them by tag.
            viewPager.setOffscreenPageLimit(3);
            setupViewPager(viewPager);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Each child of the tab strip, the layout's first child, gets 15 px side margins; this
            // relies on MarginLayoutParams.
            for(int i=0; i < tabLayout.getTabCount(); i++) {
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }

            // The loader, listening and icon loading start only once connectivity is confirmed.
            // IconCache.resume is paired with cancelAll in onDestroy. Offline, onFailure does
            // nothing.
            SyncUtils.runIfConnected(this, new SyncCallback() {
                @Override
                public boolean onFailure() { return false; }
                @Override
                public void onSuccess() {
                    loader.show();
                    FilterHistorySync.startListening(AnalisisActivity.this, PhoneList.SELECTED, true, AnalisisActivity.this);
                    IconCache.resume();
                }
            });
        }
    }

    /**
     * Reads the selected child's name and connection flag fresh on each call; any failure keeps
     * the previous title.
     */
    private void updateTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(AnalisisActivity.this);
            String name = settings.getChildName(PhoneList.SELECTED);
            boolean connected = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(AnalisisActivity.this, _toolbarTitle, name, connected);
        } catch (Exception ee) {
        }
    }

    /**
     * Hook called from onCancelled after listening restarts.
     */
    public void onSyncComplete() {
        // nothing extra to do after a sync on this screen
    }

    /**
     * A title tap opens the audit help overlay; an info tap opens device selection only when
     * several devices exist.
     */
    ActionBarHelper.ActionBarListener helpListener =new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(AnalisisActivity.this, 64, R.array.help_audit, new TouchHintLayout.OverlayListener(){});
            } catch (Exception e) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog bd = new DeviceSelectDialog(AnalisisActivity.this, ParentList.ROL_CHANGE_INTERNET);
                if (bd.hasMultipleDevices())
                    bd.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * IconCache.cancelAll has its own try block, so the loader is still released and the listener
     * removed even when cancelling throws.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        try {
            IconCache.cancelAll();
        } catch (Exception e) {
        }
        try {
            loader.release(true);
            FilterHistorySync.removeListener(this);
        } catch (Exception ee) {
        }
    }

    /**
     * The load item is consumed with no action; other ids fall through to the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.mnuCargar) {
                return true;
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the shared main menu and hides its save and load entries, so this screen shows
     * neither.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.mnuGuardar).setVisible(false);
            menu.findItem(R.id.mnuCargar).setVisible(false);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Clearing _resumed first stops late connection results from reopening the dialog during
     * pause.
     */
    @Override public void onPause(){
        super.onPause();
        try {
            _resumed = false;
            _sessionHelper.dismiss(true);
            _session.removeListener(sessionListener);
        } catch (Exception e) {
        }
    }

    /**
     * The flag is set before adding the listener so its first result can act, and the dialog is
     * shown at once when already offline.
     */
    @Override public void onResume(){
        super.onResume();
        try {
            _resumed = true;
            ActionBarHelper.adjustActionBar(this);
            if (!(NetworkMonitor.isNetworkConnected(this))) {
                _sessionHelper.show();
            }
            _session.addListener(sessionListener);
        } catch (Exception e) {
        }
    }

    /**
     * The shared loader is shown at each sync start and released when the sync finishes, is
     * cancelled or delivers data.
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
    public void onDataChanged() {
        try {
            // The charts read the store when their views are built, so each added chart is
            // detached and attached again to redraw from the new history.
            for (int i = 0; i < adapter.getCount(); i++) {
                // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id
                // plus ":" plus getItemId, which returns the position by default. With a pager id
                // of 7, the second tab is found as "android:switcher:7:1".
                Fragment chart = getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + viewPager.getId() + ":" + adapter.getItemId(i));
                // Pages never created come back null and are skipped. commitAllowingStateLoss lets
                // the redraw run after state was saved, but that change is then not kept in the
                // saved state.
                if (chart != null && chart.isAdded())
                    getSupportFragmentManager().beginTransaction().detach(chart).attach(chart).commitAllowingStateLoss();
            }
        } catch (Exception e) {
        }
        // Separate try block, so the loader is released even when redrawing throws.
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
     * Back on either wait dialog closes the screen.
     */
    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    /**
     * Holds prebuilt chart fragments and titles in parallel lists by position; after a restore,
     * the pager may reuse fragments found in the FragmentManager instead of these.
     */
    class AnalisisTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * The one-argument constructor keeps the legacy mode, where the pager flags the visible
         * page through setUserVisibleHint, unlike the resume-only mode of the internet history
         * adapter.
         */
        public AnalisisTabAdapter(FragmentManager fm) { super(fm); }

        @Override public int getCount() { return fragments.size(); }

        @Override public Fragment getItem(int i) { return fragments.get(i); }

        @Override public CharSequence getPageTitle(int position) { return titles.get(position); }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
