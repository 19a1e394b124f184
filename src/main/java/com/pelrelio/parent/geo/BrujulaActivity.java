/*
 * Lets the user choose which stored place of the selected phone is active for the compass feature,
 * and switch that feature on or off. onCreate builds a one-entry list that opens the places
 * manager and a spinner filled from PlaceStore, then requests places through PlaceSync with this
 * activity as SyncListener. onDataChanged refills both views and restyles them for the current
 * compass state. Picking a spinner entry while the compass is on marks that place as the only
 * active one and saves the list. The menu toggle sends the new compass state, and a StatusListener
 * registered from onResume to onPause shows or hides the connection dialog.
 */
package com.pelrelio.parent.geo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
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
import com.pelrelio.sync.PlaceSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

public class BrujulaActivity extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemClickListener, SyncListener, OnBackPressedListener {
    /**
     * Null when getInstanceOrRedirect gives no manager; every later use sits in a try block, so
     * with null the listener is simply never registered.
     */
    private ChatSyncManager syncManager = null;

    private WaitDialog2 connectionHelper = null;
    private WaitDialog waitDialog = null;

    private TextView titleView;

    /**
     * True only between onResume and onPause; syncListener ignores connection changes while it is
     * false, so a paused screen never pops the connection dialog.
     */
    private boolean active = false;

    /**
     * The save item is hidden in onCreateOptionsMenu and read only by onSupportNavigateUp; both
     * items stay null until the menu is created.
     */
    private MenuItem saveItem;
    private MenuItem activateItem;

    /**
     * Rebuilt by reloadPlaces with a single entry, the places manager link.
     */
    private ArrayList<Elementos> menuElements;
    private ElementosAdapter listAdapter;
    private ListView listView;

    /**
     * Backs spinnerAdapter directly, so clearing and refilling it and then notifying the adapter
     * updates the spinner. Its indices follow PlaceStore order, which onItemSelected relies on
     * when it maps a position back to a place.
     */
    private ArrayList<String> placeNames;
    private ArrayAdapter<String> spinnerAdapter;

    private Spinner spinner;
    private LinearLayout siteLayout;

    /**
     * Added to syncManager in onResume and removed in onPause, so it receives connection events
     * only while the screen is in front.
     */
    StatusListener syncListener = new StatusListener() {
        @Override
        public void onResult(boolean connected) {
            try {
                if (connectionHelper != null && active == true) {
                    // Lost connection shows the dialog; a restored connection dismisses it.
                    if (connected == false) {
                        connectionHelper.show();
                    } else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure() {
            try {
                // On failure polling is restarted and the whole task is closed; with no manager
                // nothing happens.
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
                // Refreshes the online state in the title, requests places again with the flag
                // false where onCreate passes true, and shows the next stored notification for the
                // phone.
                refreshTitle();
                PlaceSync.requestPlaces(com.pelrelio.parent.geo.BrujulaActivity.this, PhoneList.SELECTED, false, com.pelrelio.parent.geo.BrujulaActivity.this);
                new ParentNotificationStore(com.pelrelio.parent.geo.BrujulaActivity.this, PhoneList.SELECTED).showNext(com.pelrelio.parent.geo.BrujulaActivity.this);
            } catch (Exception e) {
            }
        }
    };


    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener()
    {
        @Override
        public void onTitleClick()
        {
            try
            {
                // Shows the compass help pages from R.array.help_compass with an overlay listener
                // that overrides nothing.
                ActionBarHelper.showHelp(com.pelrelio.parent.geo.BrujulaActivity.this, 64, R.array.help_compass, new TouchHintLayout.OverlayListener() {
                });
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onInfoClick()
        {
            try
            {
                DeviceSelectDialog selectDialog = new DeviceSelectDialog(com.pelrelio.parent.geo.BrujulaActivity.this, ParentList.ROL_CHANGE_GEO);
                // The picker is opened only when there is more than one device to choose from.
                if (selectDialog.hasMultipleDevices())
                    selectDialog.show();
            }
            catch (Exception e)
            {
            }
        }

    };


    @Override
    public void onWaitDialogBackPressed()
    {
        // Back in a wait dialog closes the screen; the overridden finish adds the slide
        // transition.
        finish();
    }

    /**
     * The waitDialog wait is shown here and in onCreate's first request. onSyncFinished,
     * onSyncCancelled and onDataChanged hide it.
     */
    @Override
    public void onSyncStarted()
    {
        try
        {
            // waitDialog is null when onCreate skipped setup; the catch absorbs that.
            waitDialog.show();
        }
        catch (Exception e)
        {
        }

    }

    @Override
    public void onSyncFinished() {
        try {
            waitDialog.release(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            waitDialog.release(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataChanged() {
        try {
            // The wait is released first, then the list and spinner are refilled, then the views
            // are restyled for the stored compass state.
            waitDialog.release(true);
            reloadPlaces();
            updateActivationState();
        } catch (Exception e) {
        }
    }

    /**
     * Also creates a new ElementosAdapter each call, which onResume reattaches to the list.
     */
    private void reloadPlaces() {
        menuElements.clear();

        menuElements.add(new Elementos(getString(R.string.gestionarsitios), R.drawable.ic_location_city_black_24dp, SettingsStore.getInstance(com.pelrelio.parent.geo.BrujulaActivity.this).getGestSitesCheck()));

        listAdapter = new ElementosAdapter(this, menuElements, 2);

        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);

        placeNames.clear();

        ArrayList<PlaceItem> places = new PlaceStore(com.pelrelio.parent.geo.BrujulaActivity.this, PhoneList.SELECTED).getPlaces();
        // Stays -1 when no place is active, which leaves the spinner selection unchanged. With
        // several active places the last wins: for A inactive, B active, C active the index ends
        // at 2.
        int index = -1;
        for (int ii = 0; ii < places.size(); ii++)
        {
            PlaceItem place = places.get(ii);
            placeNames.add(place.getName());
            if (place.isActive())
                index = ii;
        }

        if (index >= 0)
            spinner.setSelection(index);

        spinnerAdapter.notifyDataSetChanged();
    }

    /**
     * The title shows the selected child's name with its online flag, both read from
     * SettingsStore.
     */
    private void refreshTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String phoneName = settings.getChildName(PhoneList.SELECTED);
            boolean online = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, titleView, phoneName, online);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so every exit path, including back and the wait dialog's back,
        // slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        MenuItem item = getSaveItem();
        if (item.isEnabled() == true) {
        }
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the places manager started from the list
        if (requestCode == 2) {
            // Reloads the places, which the manager may have changed.
            reloadPlaces();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null. In that case no layout or views are set up, and the later try blocks absorb
        // the null fields. connectionHelper is still created first.
        syncManager = ChatSyncManager.getInstanceOrRedirect(this);

        connectionHelper = new WaitDialog2(this, this);

        if (syncManager != null)
        {
            setContentView(R.layout.activity_brujula);
            try
            {
                // A title tap opens help and the info tap the device picker; a setup failure is
                // only logged and the screen continues.
                titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.brujula), helpListener);
                refreshTitle();
            }
            catch (Exception e)
            {
                android.util.Log.d("Genio", Log.getStackTraceString(e));
            }

            waitDialog = new WaitDialog(this, this);


            siteLayout = (LinearLayout) findViewById(R.id.linsitio);
            listView=(ListView) findViewById(R.id.lista);
            spinner = (Spinner)findViewById(R.id.spinnerven);


            placeNames = new ArrayList<>();
            menuElements = new ArrayList<>();

            // spinner_item styles the closed spinner and spinner_item3 the dropdown rows.
            spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, placeNames);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item3);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections are ignored while the compass is off; updateActivationState also
                    // disables the spinner then.
                    if (SettingsStore.getInstance(getApplicationContext()).isCompassActive(PhoneList.SELECTED) == true) {
                        // Places are read again from the store so positions map onto the same
                        // order reloadPlaces used for the names.
                        ArrayList<PlaceItem> places = new PlaceStore(com.pelrelio.parent.geo.BrujulaActivity.this, PhoneList.SELECTED).getPlaces();

                        boolean changed = false;
                        // An out-of-range position leaves changed false and nothing is saved. For
                        // A active, B, C and position 1, A becomes inactive and B active. When
                        // reloadPlaces selects the place that is already active, no flag changes
                        // and no save follows.
                        if (position >= 0 && position < places.size()) {
                            for (int ii = 0; ii < places.size(); ii++) {
                                PlaceItem place = places.get(ii);
                                boolean active = (ii == position);
                                if (active != place.isActive()) {
                                    place.setActive(active);
                                    changed = true;
                                }
                            }
                        }
                        // The whole list for the selected phone is saved, with an empty list as
                        // the second argument.
                        if (changed)
                            PlaceSync.savePlaces(PhoneList.SELECTED, places, new ArrayList<PlaceItem>());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The adapter is set before reloadPlaces so its setSelection applies to a filled
            // spinner.
            spinner.setAdapter(spinnerAdapter);
            reloadPlaces();

            // The first places request runs through SyncUtils. Its result comes back through
            // onDataChanged, which hides the wait shown here.
            SyncUtils.runIfConnected(com.pelrelio.parent.geo.BrujulaActivity.this, new SyncCallback() {
                @Override
                public boolean onFailure()
                {
                    return false;
                }

                @Override
                public void onSuccess() {
                    // The wait shown here stays until onDataChanged, onSyncFinished or
                    // onSyncCancelled releases it.
                    waitDialog.show();
                    PlaceSync.requestPlaces(com.pelrelio.parent.geo.BrujulaActivity.this, PhoneList.SELECTED, true, com.pelrelio.parent.geo.BrujulaActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_zonasegura, menu);

        // Load and save are hidden on this screen; only the activation toggle is used.
        MenuItem item = menu.findItem(R.id.mnuCargar);
        item.setVisible(false);

        item = menu.findItem(R.id.mnuGuardar);
        item.setVisible(false);
        setSaveItem(item);

        item = menu.findItem(R.id.mnuActivar);
        setActivateItem(item);

        // updateActivationState needs activateItem, so it runs again now that the menu exists.
        updateActivationState();

        return true;
    }

    /**
     * Mirrors the compass state stored in SettingsStore for the selected phone: toggle icon and
     * check mark, section background, spinner enabled flag, label colour and style, and logo. The
     * logo's drawable id is also stored as a tag under R.id.help_show_item. Any failure, such as a
     * missing menu item, is absorbed.
     */
    private void updateActivationState()
    {
        try
        {
            // Compass off: grey italic label, disabled layer background and disabled clock icon.
            if (SettingsStore.getInstance(com.pelrelio.parent.geo.BrujulaActivity.this).isCompassActive(PhoneList.SELECTED) == false)
            {
                getActivateItem().setIcon(R.drawable.desactivated);
                getActivateItem().setChecked(false);
                siteLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                spinner.setEnabled(false);
                TextView txt = (TextView) siteLayout.findViewById(R.id.txtOpc2);


                txt.setTextColor(getResources().getColor(R.color.grey_700));
                txt.setTypeface(Typeface.create(ResourcesCompat.getFont(this,R.font.barlow_regular), Typeface.ITALIC));
                final ImageView imgLogo = (ImageView) siteLayout.findViewById(R.id.imgLogo);
                imgLogo.setImageResource(R.drawable.ic_watch_later_disabled_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_watch_later_disabled_black_24dp);
            }
            else
            {
                // Compass on: black upright label, normal background and active clock icon.
                getActivateItem().setIcon(R.drawable.activated);
                getActivateItem().setChecked(true);
                siteLayout.setBackgroundResource(R.drawable.layerlist);
                spinner.setEnabled(true);
                TextView txt = (TextView) siteLayout.findViewById(R.id.txtOpc2);
                txt.setTextColor(getResources().getColor(R.color.black));
                txt.setTypeface(Typeface.create(ResourcesCompat.getFont(this,R.font.barlow_regular), Typeface.NORMAL));
                final ImageView imgLogo = (ImageView) siteLayout.findViewById(R.id.imgLogo);
                imgLogo.setImageResource(R.drawable.ic_watch_later_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_watch_later_black_24dp);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            // Releases the wait dialog and unregisters this activity from PlaceSync so no sync
            // callback reaches a destroyed screen.
            waitDialog.release(true);
            PlaceSync.unregister(this);
        } catch (Exception e)
        {
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent == listView) {
            // Only the entry whose item id is 0 opens the manager; request code 2 makes
            // onActivityResult reload the places.
            if (listView.getItemIdAtPosition(position) == 0L) {
                Intent intent = new Intent(this, com.pelrelio.parent.geo.GestionarSitiosActivity.class);
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The choice follows the item's current check mark, which updateActivationState sets from
        // SettingsStore. Checked sends state 0 and unchecked sends state 1. The item itself is not
        // changed here.
        if (item.getItemId() == R.id.mnuActivar)
        {
            SyncCallback taskOnFinish = null;
            if (item.isChecked())
            {
                taskOnFinish = new SyncCallback()
                {
                    @Override
                    public boolean onFailure()
                    {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        PlaceSync.setCompassState(PhoneList.SELECTED, 0);
                    }
                };
            }
            else
            {
                // Turning the compass on needs at least one place in the spinner; with none, no
                // callback is built and nothing is sent.
                if (placeNames.size() > 0)
                {
                    taskOnFinish = new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            PlaceSync.setCompassState(PhoneList.SELECTED, 1);
                        }
                    };
                }
            }

            // The chosen callback goes to SyncUtils.runIfConnected, and the state is sent from its
            // onSuccess.
            if (taskOnFinish != null) {
                SyncUtils.runIfConnected(com.pelrelio.parent.geo.BrujulaActivity.this, taskOnFinish);
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // active is cleared before anything else so a late connection event cannot reopen the
            // dialog after it is dismissed.
            active = false;
            connectionHelper.dismiss(true);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This block is separate so that null views, when setup was skipped, do not prevent the
        // listener block below.
        try
        {
            listView.setAdapter(listAdapter);
            spinnerAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
        }
        try
        {
            active = true;

            ActionBarHelper.adjustActionBar(this);

            // The dialog is shown at once when there is no network, without waiting for a
            // connection event.
            if (!NetworkMonitor.isNetworkConnected(this)){
                connectionHelper.show();
            }
            syncManager.addListener(syncListener);
        } catch (Exception e)
        {
        }
    }

    /**
     * The menu item accessors are filled in onCreateOptionsMenu.
     */
    public void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }

    public MenuItem getSaveItem() {
        return saveItem;
    }

    public void setActivateItem(MenuItem activateItem) {
        this.activateItem = activateItem;
    }

    public MenuItem getActivateItem() {
        return activateItem;
    }
}
