/*
 * Runs the parent-side screen that lists a selected child device's apps by category. A ViewPager
 * holds ten category fragments, and a row of image buttons moves between them. Each button click
 * and each page swipe ends in selectMode, which updates the tab title and the button icons.
 * Whichever AllAppsFragment last registered through setAppsFragment receives the search filter,
 * refreshes and selection resets. Sync callbacks from RemoteSync and SettingsSync show and hide
 * the wait dialog. statusListener is added to the ChatSyncManager in onResume and removed in
 * onPause, and onAppsMoved sends category or status changes for moved apps to RemoteSync.
 */
package com.pelrelio.parent.apps;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.RemoteSync;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SyncListener for RemoteSync and SettingsSync, as the AppMoveListener for the app
 * move dialog, and as the back-press listener for the wait dialogs.
 */
public class ActivityApps extends androidx.appcompat.app.AppCompatActivity implements SyncListener, AppMoveListener, com.pelrelio.parent.dialogs.OnBackPressedListener {


    private WaitDialog waitDialog=null;
    private ChatSyncManager syncManager=null;
    /**
     * Starts at -2, which matches no mode, so the first selectMode call always runs past its mode
     * != currentMode check.
     */
    private int currentMode=-2;
    private android.widget.ImageButton eBook;
    private android.widget.ImageButton btnJugar;
    private android.widget.ImageButton btnEstudio;
    private android.widget.ImageButton btnCamara;
    private android.widget.ImageButton btnMusica;
    private android.widget.ImageButton btnRRSS;
    private android.widget.ImageButton btnDisabled;
    private android.widget.ImageButton btnReciente;
    private android.widget.ImageButton btnDestacadas;
    private android.widget.ImageButton btnCompleto;

    private android.widget.EditText seachText;
    private AppsPagerAdapter adapter=null;
    private WaitDialog2 waitDialog2=null;
    /**
     * Set true in onResume and false in onPause; statusListener.onResult uses it so waitDialog2 is
     * never shown or dismissed while the activity is paused.
     */
    private boolean resumed=false;

    private android.widget.TextView tituloTab;

    private ViewPager viewPager;

    /**
     * Returns whatever is currently typed in the search box; it is only usable after onCreate has
     * found seachText.
     */
    public String getBuscarTexto(){
        return seachText.getText().toString();
    }

    /**
     * Filled in onCreate from the titulosapps array; titleForMode picks entries from it by a fixed
     * table, not by page position.
     */
    public static String[] tabTitles;
    private Toolbar toolbar;

    /**
     * Registered with syncManager in onResume and removed in onPause, so these callbacks arrive
     * only while the activity is in the foreground.
     */
    StatusListener statusListener = new StatusListener() {

        @Override
        public void onResult(boolean success) {
            try {
                // A failed result shows waitDialog2 and a successful one dismisses it. Both happen
                // only while the activity is resumed.
                if (waitDialog2 != null && resumed) {
                    if (!success)
                        waitDialog2.show();
                    else
                        waitDialog2.dismiss(true);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onFailure() {
            try {
                // On failure the manager is told to start polling before this activity and its
                // task are closed. Nothing happens when syncManager is null.
                if (syncManager != null) {
                    syncManager.startPolling();
                    finishAndRemoveTask();
                }

            } catch (Exception e) {
            }
        }


        @Override
        public void onCancelled() {
            try {

                // After a cancel, the header is redrawn with the current name and connection
                // state, sync is restarted for the selected phone with false as the third argument
                // (onCreate passes true), and the next stored parent notification is shown.
                updateHeader();


                RemoteSync.start(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                SettingsSync.register(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                new com.pelrelio.sync.ParentNotificationStore(ActivityApps.this, PhoneList.SELECTED).showNext(ActivityApps.this);


            } catch (Exception e) {

            }
        }
    };

    /**
     * Reads the selected child's name and connected flag from SettingsStore and writes them into
     * toolbarTitle. onCreate must therefore assign toolbarTitle before calling this. Exceptions
     * are swallowed, so the header simply stays unchanged on error.
     */
    private void updateHeader(){
        try {
            SettingsStore settings = SettingsStore.getInstance(this);



            String nombre = settings.getChildName(PhoneList.SELECTED);
            boolean connected = settings.isConnected(PhoneList.SELECTED);
            com.pelrelio.parent.dialogs.ActionBarHelper.setStatusText(this, toolbarTitle, nombre, connected);

        }catch (Exception e){

        }
    }

    /**
     * Creates a new adapter with ten fragments, all with empty titles. Their insertion order fixes
     * the page indices. Buttons never rely on those indices: they look pages up through
     * indexOfMode, so reordering these lines changes only the swipe order.
     */
    private void setupPager(ViewPager viewPager, int newMode) {
        adapter = new AppsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new UnfilteredAppsFragment(), "");
        adapter.addFragment(new UnassignedAppsFragment(), "");
        adapter.addFragment(new FeaturedAppsFragment(), "");
        adapter.addFragment(new StudyAppsFragment(), "");
        adapter.addFragment(new GamesAppsFragment(), "");
        adapter.addFragment(new EbookAppsFragment(), "");
        adapter.addFragment(new MusicAppsFragment(), "");
        adapter.addFragment(new CameraAppsFragment(), "");
        adapter.addFragment(new SocialAppsFragment(), "");
        adapter.addFragment(new DisabledAppsFragment(),"");

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment extends together, so one
     * position indexes both.
     */
    class AppsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public AppsPagerAdapter(androidx.fragment.app.FragmentManager manager) {
            // With this behavior only the visible page's fragment reaches the resumed state. The
            // other pages, kept alive by the offscreen limit, stay started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * getItem returns the fragment at a page position.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * getCount returns the number of pages.
         */
        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * getPageTitle returns the page title, always "" as added in setupPager.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Reads the mode field of the fragment at index and returns -1 for an index outside the
         * list. Each stored fragment must be an AllAppsFragment, or the cast throws.
         */
        public int getModeAt(int index){
            if (index>=0 && index<mFragmentList.size()){
                AllAppsFragment fragment = (AllAppsFragment)mFragmentList.get(index);
                return fragment.mode;
            }else
                return -1;
        }

        /**
         * Linear search that returns the first page whose fragment has the given mode. It falls
         * back to page 0 when no fragment matches or when a cast fails, so an unknown mode shows
         * the first page.
         */
        public int indexOfMode(int mode){
            try {
                for (int i = 0; i < mFragmentList.size(); i++) {
                    AllAppsFragment fragment = (AllAppsFragment) mFragmentList.get(i);
                    if (fragment.mode == mode)
                        return i;
                }
            }catch (Exception e){

            }
            return 0;
        }
    }


    private android.widget.TextView toolbarTitle;

    @Override
    protected void onDestroy() {
        // Closes the wait dialog and detaches from both sync sources, mirroring the start/register
        // calls made in onCreate and onCancelled.
        super.onDestroy();
        try {
            stopLoading();
            RemoteSync.stop(this);
            SettingsSync.unregister(this);

        }catch (Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns null, none of the layout, listeners or pager below is set up. Later
        // calls that touch those fields fail inside their own try blocks.
        syncManager = com.pelrelio.sync.ChatSyncManager.getInstanceOrRedirect(this);
        // Created before the null check because onResume and onPause use waitDialog2 in every
        // case.
        waitDialog2 = new WaitDialog2(this, this);
        if (syncManager != null) {
            try {
                setContentView(com.pelrelio.blabloo.R.layout.activity_apps);

                android.view.View layout = (android.view.View)findViewById(com.pelrelio.blabloo.R.id.baseLayout);

                toolbar = findViewById(com.pelrelio.blabloo.R.id.toolbar);


                waitDialog = new WaitDialog(this, this);

                // The returned title view is needed by updateHeader, which is called right after.
                toolbarTitle = com.pelrelio.parent.dialogs.ActionBarHelper.setupTopBar(toolbar,ActivityApps.this,getString(com.pelrelio.blabloo.R.string.apps),actionBarListener);


                updateHeader();


                tituloTab =
                        (android.widget.TextView) findViewById(com.pelrelio.blabloo.R.id.tituloTab);


                this.tabTitles = getResources().getStringArray(com.pelrelio.blabloo.R.array.titulosapps);

                btnCompleto =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnCompleto);
                btnReciente =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnRecien);
                btnDestacadas =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnDestacadas);
                btnEstudio =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnEstudio);
                btnJugar =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnJugar);
                eBook =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnEbook);
                btnMusica =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnMusica);
                btnCamara =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnCamara);
                btnRRSS =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnRRSS);
                btnDisabled =
                        (ImageButton) findViewById(com.pelrelio.blabloo.R.id.btnDisabled);

                seachText =
                        (android.widget.EditText)findViewById(com.pelrelio.blabloo.R.id.seachApp);
                // Tapping the clear icon on the right side empties the search box
                seachText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Index 2 of getCompoundDrawables is the right-hand drawable.
                        // onTextChanged sets it only while the box holds text, so taps on an empty
                        // box are never treated as a clear.
                        Drawable drawableRight = seachText.getCompoundDrawables()[2];
                        Rect bounds = null;
                        if (drawableRight != null)
                            bounds = drawableRight.getBounds();
                        // A release counts as a clear only when its raw X lies within the right
                        // drawable's width from the view's right edge. Returning true consumes
                        // that touch; any other touch returns false and is handled normally.
                        if (event.getAction() == MotionEvent.ACTION_UP &&
                                bounds != null &&
                                event.getRawX() >= (seachText.getRight() -
                                        bounds.width())) {

                            seachText.setText("");
                            return true;
                        }

                        return false;
                    }

                });
                seachText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable arg0) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Every keystroke is passed straight to the registered fragment's filter,
                        // so filtering follows the typing with no separate submit step.
                        String textoBuscar = s.toString();
                        if (appsFragment != null)
                            appsFragment.setFilter(textoBuscar);

                        // The remove icon is shown only when the text is non-empty. Example:
                        // typing "a" adds it; deleting back to "" drops it and leaves just the
                        // search icon.
                        if (!textoBuscar.equals("")) {
                            seachText.setCompoundDrawablesWithIntrinsicBounds(com.pelrelio.blabloo.R.drawable.ic_search_black_24dp, 0, com.pelrelio.blabloo.R.drawable.icon_remove, 0);
                        } else {
                            seachText.setCompoundDrawablesWithIntrinsicBounds(com.pelrelio.blabloo.R.drawable.ic_search_black_24dp, 0, 0, 0);
                        }

                    }
                });

                seachText.setOnKeyListener(new android.view.View.OnKeyListener(){
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter, on key down, only hides the soft keyboard and consumes the key,
                        // because filtering has already happened in onTextChanged.
                        if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(android.app.Activity.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });

                setHeaderIcon(getResources().getDrawable(com.pelrelio.blabloo.R.drawable.ic_save_black_24dp));



                btnCompleto.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Every category button follows the same two steps: jump the pager to the
                        // page whose fragment holds that mode, then update the title and icons.
                        // The listener at 470 may then call selectMode again with the same mode,
                        // which does nothing.
                        viewPager.setCurrentItem(adapter.indexOfMode(-1));
                        selectMode(-1, false);

                    }

                });

                btnReciente.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(0));
                        selectMode(0, false);

                    }

                });

                btnDestacadas.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(1));
                        selectMode(1, false);
                    }

                });

                btnEstudio.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(3));
                        selectMode(3, false);
                    }

                });

                btnJugar.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(4));
                        selectMode(4, false);
                    }

                });

                eBook.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(5));
                        selectMode(5, false);
                    }

                });

                btnMusica.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(6));
                        selectMode(6, false);
                    }


                });

                btnCamara.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(7));
                        selectMode(7, false);
                    }

                });

                btnRRSS.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        viewPager.setCurrentItem(adapter.indexOfMode(8));
                        selectMode(8, false);
                    }

                });

                btnDisabled.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Mode 1000 has no entry in titleForMode; selectMode uses the modedisabled
                        // string for it instead.
                        viewPager.setCurrentItem(adapter.indexOfMode(1000));
                        selectMode(1000, false);
                    }

                });

                setHeaderIcon(getResources().getDrawable(com.pelrelio.blabloo.R.drawable.ic_save_black_24dp));

                viewPager = (ViewPager) findViewById(com.pelrelio.blabloo.R.id.viewpager);
                // A limit of 10 keeps every page's fragment in memory at once, so switching
                // categories never recreates a fragment.
                viewPager.setOffscreenPageLimit(10);
                viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {
                    }

                    // Keeps the buttons and title in step with the page position onPageSelected receives.
                    @Override
                    public void onPageSelected(int position) {
                        // Fires on swipes and on setCurrentItem calls, and maps the page back to
                        // its fragment's mode so the buttons follow the page.
                        int mode = adapter.getModeAt(position);
                        selectMode(mode,false);
                    }
                });
                // The starting page is the one holding mode 0. selectMode is called with forced
                // true before the pager moves, so all ten buttons get their icon and background
                // even where their activated state already matches.
                setupPager(viewPager,0);
                int page = adapter.indexOfMode(0);
                selectMode(0, true);
                viewPager.setCurrentItem(page);


                // Shows the wait dialog and starts sync only once connected; offline, onFailure does
                // nothing.
                SyncUtils.runIfConnected(this, new SyncCallback() {

                    @Override
                    public void onSuccess() {
                        // The wait dialog goes up before sync starts; onSyncFinished,
                        // onSyncCancelled or onDataChanged take it down again.
                        showLoading();

                        RemoteSync.start(ActivityApps.this, PhoneList.SELECTED, true, ActivityApps.this);
                        SettingsSync.register(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Exceptions are swallowed, which covers waitDialog still being null when syncManager was null
     * in onCreate.
     */
    private void showLoading() {
        try {
            waitDialog.show();
        } catch (Exception e) {

        }

    }

    /**
     * Calls release(true) on the wait dialog rather than dismiss.
     */
    private void stopLoading() {
        try {
            waitDialog.release(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncStarted() {
        try {
            showLoading();
        } catch (Exception e) {

        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            stopLoading();

        } catch (Exception e) {

        }
    }

    /**
     * Refreshes the registered fragment's list before hiding the wait dialog. When no fragment is
     * registered yet, only the dialog is hidden.
     */
    @Override
    public void onSyncFinished() {
        try {
            if (adapter != null && appsFragment != null)
                appsFragment.refreshAsync();
            stopLoading();

        } catch (Exception e) {
        }
    }

    /**
     * Handles data changes the same way as a finished sync: refresh the current fragment, then
     * hide the wait dialog.
     */
    @Override
    public void onDataChanged() {
        try {

            if (appsFragment != null)
                appsFragment.refreshAsync();

            stopLoading();

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Clearing resumed first means a statusListener result that arrives during teardown
            // cannot reopen waitDialog2.
            resumed = false;
            waitDialog2.dismiss(true);
            syncManager.removeListener(statusListener);

        } catch (Exception e) {

        }
    }



    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public void onBackPressed(){
        // finish() runs after the default back handling, so leaving this screen always uses the
        // slide animation set in finish.
        super.onBackPressed();
        finish();
    }

    /**
     * Repeated calls with the current mode are ignored. Example: selectMode(5, false) sets the
     * title to tabTitles[2], activates eBook and deactivates the other nine buttons. A second
     * selectMode(5, false) changes nothing.
     */
    private void selectMode(int mode, boolean forced) {

        try {
            if (mode != currentMode) {

                currentMode = mode;
                if (mode==1000)
                    tituloTab.setText(getString(com.pelrelio.blabloo.R.string.modedisabled));
                else
                    tituloTab.setText(titleForMode(mode));

                // Exactly one of these ten comparisons can be true for a given mode. A mode that
                // matches no button, such as -1 from getModeAt on a bad index other than the
                // full-list case, leaves them all inactive.
                updateButton(currentMode == -1, btnCompleto, com.pelrelio.blabloo.R.drawable.completo, com.pelrelio.blabloo.R.drawable.completo_disabled, forced);
                updateButton(currentMode == 0, btnReciente, com.pelrelio.blabloo.R.drawable.recieninstall, com.pelrelio.blabloo.R.drawable.recieninstall_disabled, forced);
                updateButton(currentMode == 1, btnDestacadas, com.pelrelio.blabloo.R.drawable.destacadas, com.pelrelio.blabloo.R.drawable.destacadas_disabled, forced);
                updateButton(currentMode == 3, btnEstudio, com.pelrelio.blabloo.R.drawable.estudio, com.pelrelio.blabloo.R.drawable.estudio_disabled, forced);
                updateButton(currentMode == 4, btnJugar, com.pelrelio.blabloo.R.drawable.juegoonline, com.pelrelio.blabloo.R.drawable.juegoonline_disabled, forced);
                updateButton(currentMode == 5, eBook, com.pelrelio.blabloo.R.drawable.ebook, com.pelrelio.blabloo.R.drawable.ebook_disabled, forced);
                updateButton(currentMode == 6, btnMusica, com.pelrelio.blabloo.R.drawable.musica, com.pelrelio.blabloo.R.drawable.musica_disabled, forced);
                updateButton(currentMode == 7, btnCamara, com.pelrelio.blabloo.R.drawable.camara, com.pelrelio.blabloo.R.drawable.camara_disabled, forced);
                updateButton(currentMode == 8, btnRRSS, com.pelrelio.blabloo.R.drawable.snapchat, com.pelrelio.blabloo.R.drawable.snapchat_disabled, forced);
                updateButton(currentMode == 1000, btnDisabled, com.pelrelio.blabloo.R.drawable.mou, com.pelrelio.blabloo.R.drawable.mou_disabled, forced);

            }
        } catch (Exception e) {

        }

    }

    /**
     * Modes map to array slots that do not follow the mode number: 1 reads slot 5 and 5 reads slot
     * 2, while -1, 0, 3, 4, 6, 7 and 8 use slots 0, 1, 3, 4, 6, 7 and 8. Any other mode, such as
     * 2, gets "".
     */
    private String titleForMode(int newMode) {

        switch (newMode) {
            case -1:
                return tabTitles[0];
            case 0:
                return tabTitles[1];
            case 1:
                return tabTitles[5];
            case 3:
                return tabTitles[3];
            case 4:
                return tabTitles[4];
            case 5:
                return tabTitles[2];
            case 6:
                return tabTitles[6];
            case 7:
                return tabTitles[7];
            case 8:
                return tabTitles[8];

        }
        return "";
    }

    private void updateButton(boolean active, ImageButton button, int iconActive, int iconInactive, boolean forced) {
        // Touches the button only when its activated state must change or when forced is true.
        // forced makes the first call draw every button even though inactive buttons already
        // report isActivated() false.
        if (button.isActivated() != active || forced) {
            button.setActivated(active);
            button.setImageResource(active ? iconActive : iconInactive);
            // Stores the icon resource currently shown under the help_show_item key, so other code
            // can read which image the button displays.
            button.setTag(com.pelrelio.blabloo.R.id.help_show_item,active ? iconActive : iconInactive);
            if (active) {
               button.setBackgroundResource(com.pelrelio.blabloo.R.drawable.layerlist_pressed5round);
            } else {
                button.setBackgroundResource(com.pelrelio.blabloo.R.drawable.layerlist5round);

            }

        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied inside finish so that every way out of this screen (up, back, the wait dialog's
        // back) uses the same left-to-right slide.
        overridePendingTransition(com.pelrelio.blabloo.R.anim.slide_in_left, com.pelrelio.blabloo.R.anim.slide_out_right);
    }

    /**
     * Target of the search filter, refreshAsync and resetSelection. It is null until a fragment
     * registers, and every use here checks for null first.
     */
    AllAppsFragment appsFragment=null;

    public void setAppsFragment(AllAppsFragment appsFragment) {
        this.appsFragment = appsFragment;
    }

    public void setHeaderIcon(android.graphics.drawable.Drawable drawable){
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            com.pelrelio.parent.dialogs.ActionBarHelper.adjustActionBar(this);
            // waitDialog2 is shown straight away when there is no network. After that,
            // statusListener shows or hides it as results arrive.
            if (!NetworkMonitor.isNetworkConnected(this)) waitDialog2.show();
            // Paired with removeListener in onPause, so the listener is registered only while the
            // activity is resumed.
            syncManager.addListener(statusListener);

        } catch (Exception e) {

        }


    }

    /**
     * Adjusts the action bar each time the menu is prepared, as onResume also does, and returns
     * the superclass result unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);
        com.pelrelio.parent.dialogs.ActionBarHelper.adjustActionBar(this);
        return result;
    }
    ActionBarHelper.ActionBarListener actionBarListener= new ActionBarHelper.ActionBarListener() {

        @Override
        public void onTitleClick() {


            try {
                // Opens the help overlay for this screen from the help_apps string array, with an
                // empty overlay listener.
                ActionBarHelper.showHelp(ActivityApps.this, 64,com.pelrelio.blabloo.R.array.help_apps, new TouchHintLayout.OverlayListener() {

                });
            } catch (Exception e) {

            }

        }

        @Override
        public void onInfoClick() {
            try{

                // The dialog is shown only when its own hasMultipleDevices allows it.
                DeviceSelectDialog dialog = new DeviceSelectDialog(ActivityApps.this, ParentList.ROL_CHANGE_APP);
                if (dialog.hasMultipleDevices())
                    dialog.show();
            }catch (Exception e){
            }



        }
    };

    @Override
    public boolean onAppsMoved(Dialog dialog, String device, String[] selectedApps, String selectedCategory) {
        try{
            // An empty category means the move was abandoned, so the current fragment's selection
            // is cleared. "1000" sends a status update with "0" for the selected apps. Any other
            // number, such as "4", is sent as a usage change with that category. Non-numeric text
            // throws inside parseInt, the exception is caught, and nothing is sent.
            if (selectedCategory.equals("")){
                if (adapter!=null && appsFragment!=null){
                    appsFragment.resetSelection();
                }
            }else if (Integer.parseInt(selectedCategory)==1000){
                RemoteSync.updateStatus(device,selectedApps,"0");
            }else
                RemoteSync.updateUsage(device,selectedApps,selectedCategory,true);

        }catch (Exception e){}
        // Returns false in every case, including when the move was sent.
        return false;
    }

    /**
     * Backing out of the wait dialog closes the whole screen rather than just the dialog.
     */
    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }
}
