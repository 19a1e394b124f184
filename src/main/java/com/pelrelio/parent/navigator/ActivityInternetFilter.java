/*
 * Screen for the selected child device's internet filter. A two-row tab bar drives a five-page
 * ViewPager of filter lists, and a two-row grid switches the filter between active and free.
 * onCreate wires the pages and the tab and page listeners, then in runIfConnected's success path
 * shows the wait dialog and registers with AppRuleSync and SettingsSync. Their callbacks reload
 * the last registered FilterListFragment or rebuild the grid, and then release the wait dialog.
 * markSelection, onFilterSelected and onFilterDialog forward rule changes to AppRuleSync. The
 * session status listener is added in onResume and removed in onPause.
 */
package com.pelrelio.parent.navigator;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.AppRuleSync;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityInternetFilter extends AppCompatActivity implements SyncListener, FilterCallback, OnBackPressedListener {
    private TextView toolbarTitle;
    /**
     * Null until setupPager runs; onSyncCancelled checks it before reloading the callback
     * fragment.
     */
    private TabPagerAdapter pagerAdapter = null;
    private TabLayout tabsPrimary;
    private TabLayout tabsSecondary;
    private ViewPager viewPager;
    private ViewPager pagerSecondary;
    private TextView barText;
    private TextView titleText;
    private GridView filterGrid = null;
    /**
     * Null also serves as a first-call flag in loadFilterItems: until the list exists, the grid
     * has no adapter or click listener.
     */
    private ArrayList<Elementos> filterItems = null;
    private MenuItemAdapter filterAdapter = null;
    private Toolbar toolbar;
    /**
     * Stays null when getInstanceOrRedirect returns null in onCreate; sessionListener.onFailure
     * returns early in that case.
     */
    private ChatSyncManager session = null;
    /**
     * Shown while there is no network. It is created before the session check in onCreate, so it
     * exists even when the rest of setup is skipped.
     */
    private WaitDialog2 connectionHelper = null;
    private WaitDialog waitDialog = null;
    /**
     * True from onResume until onPause; sessionListener ignores status changes while it is false.
     */
    private boolean resumed = false;

    /**
     * Any exception is swallowed, including a null waitDialog when onCreate returned before
     * creating it.
     */
    private void releaseWaitDialog(){
        try{
            waitDialog.release(true);
        }catch(Exception e){
            ;
        }
    }

    /**
     * The page order fixes the indices used by every tab and page listener. Page 0 is the
     * whitelist under primary tab 0. Pages 1 to 4 (webpage, weblist, urllist, blackcategories) sit
     * under primary tab 1 and map to secondary tabs 0 to 3.
     */
    private void setupPager(ViewPager viewPager){
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(new WhitelistFragment(), getString(R.string.whitelist));
        pagerAdapter.addPage(new BlacklistFragment(), getString(R.string.webpage));
        pagerAdapter.addPage(new WordFragment(), getString(R.string.weblist));
        pagerAdapter.addPage(new UrlFragment(), getString(R.string.urllist));
        pagerAdapter.addPage(new CategoriesFragment(), getString(R.string.blackcategories));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Like releaseWaitDialog, it swallows any exception, including a null waitDialog.
     */
    private void showWaitDialog(){
        try{
            waitDialog.show();
        }catch(Exception e){;}
    }

    /**
     * Fragments and titles are kept in parallel lists that addPage appends to together, so index i
     * of each list belongs to the same page. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the
     * visible page reach the resumed state.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragment){
            super(fragment, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount(){ return fragments.size(); }

        @Override
        public CharSequence getPageTitle(int position){ return titles.get(position); }

        @Override
        public Fragment getItem(int position){ return fragments.get(position); }


        public void addPage(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Receives session status. It is attached only between onResume and onPause.
     */
    StatusListener sessionListener = new StatusListener() {
        @Override
        public void onResult(boolean bNet){
            try{
                // Skips updates while paused, so the connection dialog is never shown on an
                // activity in the background.
                if(connectionHelper == null||resumed == false) return;
                // bNet false shows the no-connection dialog; true dismisses it.
                if(bNet == false)
                    connectionHelper.show();
                else
                    connectionHelper.dismiss(true);
            }catch(Exception e){;}
        }

        @Override
        public void onFailure(){
            try{
                // On failure it restarts session polling, then closes the activity together with
                // its task.
                if(session == null) return;
                session.startPolling();
                finishAndRemoveTask();
            }catch(Exception e){;}
        }

        @Override
        public void onCancelled(){
            try{
                // Refreshes the title. It then registers with AppRuleSync again, passing false
                // where onCreate passes true, and shows the next stored notification for the
                // selected device.
                refreshTitle();

                AppRuleSync.startListening(ActivityInternetFilter.this, PhoneList.SELECTED, false, ActivityInternetFilter.this);
                new ParentNotificationStore(ActivityInternetFilter.this, PhoneList.SELECTED).showNext(ActivityInternetFilter.this);
            }catch(Exception e){;}
        }
    };

    /**
     * A title click opens the help overlay built from help_internetfilter. An info click opens the
     * device picker, but only when hasMultipleDevices is true.
     */
    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener(){
        @Override
        public void onTitleClick(){
            try{
                ActionBarHelper.showHelp(ActivityInternetFilter.this, 64, R.array.help_internetfilter, new TouchHintLayout.OverlayListener() {

                });
            }catch(Exception e){;}
        }

        @Override
        public void onInfoClick(){
            try{
                DeviceSelectDialog deviceDialog = new DeviceSelectDialog(ActivityInternetFilter.this, ParentList.ROL_CHANGE_INTERNET);
                if(deviceDialog.hasMultipleDevices() == false) return;
                deviceDialog.show();
            }catch(Exception e){;}
        }
    };

    private SyncListener syncListener = new SyncListener(){
        @Override
        public void onSyncStarted() {}
        @Override
        public void onSyncFinished() {}
        @Override
        public void onSyncCancelled() {}
        // Only onDataChanged acts; it rebuilds the grid from SettingsStore.
        @Override
        public void onDataChanged(){
            try{
                SettingsStore.getInstance(ActivityInternetFilter.this);
                loadFilterItems();
            }catch(Exception e){;}
        }
    };

    /**
     * Rebuilds the two grid rows from the selected device's stored filter state, where 1 means
     * filter active and 0 means filter free. Example: state 1 gives the active row its enabled
     * logo and 10, and the free row its disabled logo and 9. Any other state leaves both rows at 9
     * with disabled logos.
     */
    private void loadFilterItems(){
        SettingsStore data = SettingsStore.getInstance(this);
        int filterState = data.getPermitirTodoInt(PhoneList.SELECTED);

        // The first call creates the list and adapter and binds them to the grid. Later calls
        // clear and refill the same list, so the adapter keeps a valid reference.
        if(filterItems == null){
            filterItems = new ArrayList<Elementos>();
            filterAdapter = new MenuItemAdapter(ActivityInternetFilter.this, filterItems);
            filterGrid.setAdapter(filterAdapter);
            filterGrid.setOnItemClickListener(itemClickListener);

        }
        else
            filterItems.clear();

        int logo = filterState == 1 ? R.drawable.filteractiveenabled : R.drawable.filteractivedisabled;
        int select = filterState == 1 ? 10 : 9;
        // The last argument is the state this row stands for, the same value of filterState that
        // marks the row selected.
        filterItems.add(new Elementos(getString(R.string.filteractive), logo, select, 1));

        logo = filterState == 0 ? R.drawable.filterfreeenabled : R.drawable.filterfreedisabled;
        select = filterState == 0 ? 10 : 9;
        filterItems.add(new Elementos(getString(R.string.filterfree), logo, select, 0));
        // Invalidating makes the grid rebuild its views from the refilled list.
        filterAdapter.notifyDataSetInvalidated();
    }

    /**
     * Reads the tapped row's value (1 for active, 0 for free, as built in loadFilterItems) and
     * sends it through SettingsSync only in runIfConnected's success path. The grid is not changed
     * here; loadFilterItems rebuilds it from SettingsStore when syncListener.onDataChanged fires.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try{
                final int value = filterItems.get(position).value;

                SyncUtils.runIfConnected(ActivityInternetFilter.this, new SyncCallback(){
                    @Override
                    public boolean onFailure(){ return false; }
                    @Override
                    public void onSuccess(){
                        try{
                            SettingsSync.setFi(PhoneList.SELECTED, value, null, 10);
                        }catch(Exception e){;}
                    }
                });
            }catch(Exception e){;}
        }
    };

    /**
     * Shows the selected child's name and online status in the toolbar. It also calls
     * AppRuleSync.startListening with false before reading them.
     */
    private void refreshTitle(){
        try{
            SettingsStore data = SettingsStore.getInstance(this);
            AppRuleSync.startListening(this, PhoneList.SELECTED, false, this);
            String aliasName = data.getChildName(PhoneList.SELECTED);
            boolean onLine = data.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, toolbarTitle, aliasName, onLine);
        }catch(Exception e){;}
    }

    /**
     * Forwards to AppRuleSync.setAppRules. filterType is not used, and the result is always false.
     */
    public boolean markSelection(String device, int filterType, FilterStore primary, FilterStore secondary, ArrayList<String> hosts, boolean inWhitelist) {
        AppRuleSync.setAppRules(device, primary, secondary, hosts, inWhitelist);
        return false;
    }

    FilterListFragment callback = null;
    /**
     * Only the last fragment registered here is reloaded by onSyncCancelled and onDataChanged.
     */
    public void setCallback(FilterListFragment l){
        try{
            callback = l;
            ActionBarHelper.adjustActionBar(ActivityInternetFilter.this);
        }catch(Exception e){;}
    }

    /**
     * Back pressed while a wait dialog is up finishes the activity, using the slide transition set
     * in finish.
     */
    @Override
    public void onWaitDialogBackPressed(){
        finish();
    }

    public void reloadHelp(){
        try{
            ActionBarHelper.adjustActionBar(this);
        }catch(Exception e){;}
    }

    /**
     * Forwards to AppRuleSync.removeAppRules. filterType is not used, and the result is always
     * false.
     */
    @Override
    public boolean onFilterSelected(String device, int filterType, FilterStore primary, FilterStore secondary, ArrayList<String> items){
        AppRuleSync.removeAppRules(device, primary, secondary, items);
        return false;
    }

    /**
     * Sync start shows the wait dialog; finish, cancel and data change each release it.
     */
    @Override
    public void onSyncStarted(){
        try{
            showWaitDialog();
        }catch(Exception e){;}
    }

    @Override
    public void onSyncFinished(){
        try{
            releaseWaitDialog();
        }catch(Exception e){;}
    }

    @Override
    public void onSyncCancelled(){
        try{
            // pagerAdapter is null when onCreate returned before setupPager.
            if(pagerAdapter != null && callback != null){
                callback.reload();
            }
            releaseWaitDialog();
        }catch(Exception e){;}
    }

    @Override
    public void onDataChanged(){
        try{
            if(callback != null){
                callback.reload();
            }
            releaseWaitDialog();
        }catch(Exception e){;}
    }

    /**
     * Back, up navigation and onWaitDialogBackPressed all end here, so they share the
     * slide-left/slide-right exit transition.
     */
    @Override
    public void finish(){
        super.finish();

        // The transition is set after super.finish() so that it applies to this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Forwards to AppRuleSync.addAppRules. dialog and filterType are not used, and the result is
     * always false.
     */
    @Override
    public boolean onFilterDialog(Dialog dialog, String device, int filterType, FilterStore primary, FilterStore secondary, ArrayList<String> items) {
        AppRuleSync.addAppRules(device, primary, secondary, items);
        return false;
    }

    /**
     * Up navigation is handled the same way as the back button.
     */
    @Override
    public boolean onSupportNavigateUp(){
        super.onBackPressed();
        finish();
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A null session ends setup here with no content view. connectionHelper is created first so
        // onPause and onResume still find it.
        session = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        if(session == null) return;

        setContentView(R.layout.activity_internet_filter);

        // The wait dialog exists only past the session check; showWaitDialog and releaseWaitDialog
        // tolerate its absence.
        waitDialog = new WaitDialog(this, this);

        toolbar = findViewById(R.id.toolbar);

        // A failure while setting up the title is logged, and the rest of onCreate still runs.
        try{
            toolbarTitle = ActionBarHelper.setupTopBar(toolbar, this, getString(R.string.filtrodeinternet), helpListener);
            refreshTitle();
        }catch(Exception e){
            Log.d("Genio", Log.getStackTraceString(e));
        }

        // setup primary selection tabs
        viewPager = findViewById(R.id.viewpager);
        // A limit of 4 keeps the other four of the five pages alive beside the current one, so
        // moving between pages does not tear down any page's view.
        viewPager.setOffscreenPageLimit(4);
        pagerSecondary = findViewById(R.id.viewpager2);
        pagerSecondary.setOffscreenPageLimit(3);
        barText = findViewById(R.id.txtBarra);
        tabsPrimary = findViewById(R.id.tabs);
        setupPager(viewPager);
        tabsSecondary = findViewById(R.id.tabs2);
        viewPager.setCurrentItem(0);
        tabsPrimary.setScrollPosition(0, 0f, true);

        titleText = findViewById(R.id.txtTitle);
        filterGrid = (GridView)findViewById(R.id.listaFilterState);

        // if the primary tab changes, the secondary tab position change
        tabsPrimary.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabReselected(TabLayout.Tab tab){ ; }
            @Override
            public void onTabUnselected(TabLayout.Tab tab){ ; }
            @Override
            public void onTabSelected(TabLayout.Tab tab){
                if(tab.getPosition() == 0){
                    tabsSecondary.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.GONE);
                    tabsPrimary.setScrollPosition(0, 0f, true);
                    tabsSecondary.setScrollPosition(0, 0f, true);
                    viewPager.setCurrentItem(0);
                    titleText.setVisibility(View.GONE);
                }else{
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(0, 0f, true);
                    viewPager.setCurrentItem(1);
                    titleText.setVisibility(View.VISIBLE);
                }
            }
        });
        // Secondary tab n selects page n+1 and keeps primary tab 1 highlighted. Example: tab 2
        // shows page 3, the url list. Any other position only re-syncs both scroll indicators,
        // hides the title and returns before the title is set.
        tabsSecondary.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabReselected(TabLayout.Tab tab){ ; }
            @Override
            public void onTabUnselected(TabLayout.Tab tab){ ; }
            @Override
            public void onTabSelected(TabLayout.Tab tab){
                if(tab.getPosition() == 0){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(1);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(0, 0f, true);
                }else if(tab.getPosition() == 1){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(2);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(1, 0f, true);

                }else if(tab.getPosition() == 2){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(3);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(2, 0f, true);
                }else if(tab.getPosition() == 3){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(4);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(3, 0f, true);
                }else{
                    tabsPrimary.setScrollPosition(tabsPrimary.getSelectedTabPosition(), 0f, true);
                    tabsSecondary.setScrollPosition(tabsSecondary.getSelectedTabPosition(), 0f, true);
                    titleText.setVisibility(View.GONE);
                    return;
                }
                // The title shows the chosen secondary tab's text.
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(tab.getText());
            }
        });

        // keep both tab rows in sync with the current page
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int pos, float p, int pp){ ; }
            @Override
            public void onPageScrollStateChanged(int pos){ ; }
            @Override
            public void onPageSelected(int pos){
                if(pos == 0){
                    tabsSecondary.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                    tabsPrimary.setScrollPosition(0, 0f, true);
                    tabsPrimary.getTabAt(0).select();
                }else if(pos == 1){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(0, 0f, true);
                    tabsSecondary.getTabAt(0).select();
                    tabsPrimary.getTabAt(1).select();
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(tabsSecondary.getTabAt(0).getText());
                }else if(pos == 2){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(1, 0f, true);
                    tabsSecondary.getTabAt(1).select();
                    tabsPrimary.getTabAt(1).select();
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(tabsSecondary.getTabAt(1).getText());
                }else if(pos == 3){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(2, 0f, true);
                    tabsSecondary.getTabAt(2).select();
                    tabsPrimary.getTabAt(1).select();
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(tabsSecondary.getTabAt(2).getText());
                }else if(pos == 4){
                    tabsSecondary.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    barText.setVisibility(View.VISIBLE);
                    tabsPrimary.setScrollPosition(1, 0f, true);
                    tabsSecondary.setScrollPosition(3, 0f, true);
                    tabsSecondary.getTabAt(3).select();
                    tabsPrimary.getTabAt(1).select();
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(tabsSecondary.getTabAt(3).getText());
                }else{
                    tabsPrimary.setScrollPosition(tabsPrimary.getSelectedTabPosition(), 0f, true);
                    tabsSecondary.setScrollPosition(tabsSecondary.getSelectedTabPosition(), 0f, true);
                    titleText.setVisibility(View.GONE);
                }
            }
        });

        // Each tab view is reached as child i of the TabLayout's first child and gets 15-pixel
        // left and right margins; requestLayout applies the change.
        for(int i=0; i<tabsPrimary.getTabCount(); i++) {
            View tab = ((ViewGroup) tabsPrimary.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(15, 0, 15, 0);
            tab.requestLayout();
        }
        for(int i=0; i<tabsSecondary.getTabCount(); i++) {
            View tab = ((ViewGroup) tabsSecondary.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(15, 0, 15, 0);
            tab.requestLayout();
        }

        // Only on success does the screen show the wait dialog and register with AppRuleSync,
        // passing true, and with SettingsSync; their callbacks later release the dialog.
        SyncUtils.runIfConnected(this, new SyncCallback(){
            @Override
            public boolean onFailure(){ return false; }
            @Override
            public void onSuccess(){
                showWaitDialog();
                AppRuleSync.startListening(ActivityInternetFilter.this, PhoneList.SELECTED, true, ActivityInternetFilter.this);
                SettingsSync.register(ActivityInternetFilter.this, PhoneList.SELECTED, true, syncListener);
            }
        });
        // Fills the grid from the stored state at once, without waiting for a sync reply.
        loadFilterItems();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try{
            releaseWaitDialog();
            // Removes the listeners registered in onCreate and onCancelled.
            AppRuleSync.removeListener(this);
            SettingsSync.unregister(syncListener);
        }catch(Exception e){;}
    }

    /**
     * resumed is cleared first, so sessionListener cannot show the connection dialog again after
     * it is dismissed here.
     */
    @Override
    protected void onPause(){
        super.onPause();
        try{
            resumed = false;
            connectionHelper.dismiss(true);
            session.removeListener(sessionListener);
        }catch(Exception e){;}
    }

    /**
     * Checks the network directly, so the no-connection dialog appears at once when the device is
     * offline and does not wait for a sessionListener callback.
     */
    @Override
    protected void onResume(){
        super.onResume();
        try{
            resumed = true;
            ActionBarHelper.adjustActionBar(ActivityInternetFilter.this);
            if(NetworkMonitor.isNetworkConnected(ActivityInternetFilter.this) == false)
                connectionHelper.show();
            session.addListener(sessionListener);
        }catch(Exception e){;}
    }
}
