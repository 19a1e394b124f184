/*
 * Shows and edits the device-control settings of the child phone selected in PhoneList.SELECTED.
 * onCreate wires the views and reads the cached values with refreshState. Once
 * SyncUtils.runIfConnected succeeds, it registers with SettingsSync, which reports back through
 * onSyncStarted, onSyncFinished, onSyncCancelled and onDataChanged; onDataChanged re-reads
 * SettingsStore and rebuilds the grid. Toggles, the volume bar, grid taps and results from the
 * call screens send new values through SettingsSync setters rather than editing the views, and the
 * screen catches up when the data is reloaded. mIsResumed, set in onResume and cleared in onPause,
 * gates the spinner and the error dialog, and syncListener is attached to mSyncClient only between
 * those two calls.
 */
package com.pelrelio.parent.conf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

public class ConfActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, OnBackPressedListener {
    /**
     * Grid of per-feature toggles; loadElements gives it a fresh adapter on every reload.
     */
    private GridView gridConf;
    private ConfigAdapter adaptardorConfig;
    /**
     * Backing list for the grid, cleared and refilled by loadElements; onItemClick reads it by the
     * clicked position.
     */
    private ArrayList<Elementos> elements;
    private ImageButton phoneAccessButton;
    private ImageButton telefonoOnOff;
    private ImageButton limitar;
    private SeekBar barraBrillo;
    private ImageButton silenciar;
    private SeekBar barraSonido;
    private TextView cIn;
    private TextView cOut;
    /**
     * Null until onCreateOptionsMenu runs, so refreshState checks it before touching it.
     */
    private MenuItem saveMenuItem;
    /**
     * Set in onCreate so that onCreateOptionsMenu, which runs later, can put it on the save item.
     */
    private Drawable guardarIcon;
    private LinearLayout layoutDurationAll;
    /**
     * Holds at most one progress dialog; it is null whenever no spinner is showing.
     */
    private ProgressDialog spinner;
    private TextView txtToolbar;
    private LinearLayout layoutBrillo;
    /**
     * Stays null when getInstanceOrRedirect returns null, and onCreate then stops before loading
     * the layout.
     */
    private ChatSyncManager mSyncClient;
    /**
     * Shown when the network is down or a sync result is negative; a back press on it finishes the
     * activity through onWaitDialogBackPressed.
     */
    private WaitDialog2 mDialogError;

    /**
     * True only between onResume and onPause; showProgress and syncListener.onResult check it
     * before showing dialogs.
     */
    private boolean mIsResumed = false;

    public ConfActivity() {
        super();
        this.mSyncClient = null;
        this.mDialogError = null;
        this.mIsResumed = false;
    }

    /**
     * Added to mSyncClient in onResume and removed in onPause, so its callbacks only arrive while
     * the screen is in front. Each callback swallows its own exceptions.
     */
    StatusListener syncListener = new StatusListener() {
        @Override
        public void onCancelled() {
            try {
                refreshTitle();
                SettingsSync.register(ConfActivity.this, PhoneList.SELECTED, false, ConfActivity.this);
                new ParentNotificationStore(ConfActivity.this, PhoneList.SELECTED).showNext(ConfActivity.this);
            } catch (Exception ignored) {
            }
        }
        @Override
        public void onFailure() {
            // Only acts when a client exists: it restarts polling on it and then closes this
            // activity together with its task.
            try {
                if(mSyncClient != null){
                    mSyncClient.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception ignored) {
            }
        }
        @Override
        public void onResult(final boolean ack) {
            // A false ack shows the error dialog and a true one dismisses it. Both are skipped
            // while paused, so no dialog is shown over a hidden screen.
            try {
                if (mDialogError != null && mIsResumed) {
                    if(!ack){
                        mDialogError.show();
                    } else{
                        mDialogError.dismiss(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Passed to setupTopBar in onCreate to handle taps on the toolbar title and on its info icon.
     */
    ActionBarHelper.ActionBarListener toolbarListener = new ActionBarHelper.ActionBarListener() {

        @Override
        public void onTitleClick() {
            try {
                // Shows the configuration help overlay; the empty OverlayListener overrides no
                // callbacks.
                ActionBarHelper.showHelp(ConfActivity.this, 64, R.array.help_configuration, new TouchHintLayout.OverlayListener() {
                });
            } catch (final Exception e) {

            }
        }

        @Override
        public void onInfoClick() {
            try {
                // Builds the device picker for ParentList.ROL_CHANGE_PERMISSIONS and shows it only
                // when hasMultipleDevices is true, so with a single device the tap does nothing.
                DeviceSelectDialog infoDialog = new DeviceSelectDialog(ConfActivity.this, ParentList.ROL_CHANGE_PERMISSIONS);
                if (infoDialog.hasMultipleDevices()) {
                    infoDialog.show();
                }
            } catch (final Exception e) {

            }
        }
    };

    /**
     * Sets up views and listeners, starts the first load and then fills the views from the cache.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncClient = ChatSyncManager.getInstanceOrRedirect(this);
        // Created before the null check, so onPause and onResume find a dialog even when onCreate
        // returns early.
        mDialogError = new WaitDialog2(this, this);

        // Without a client the activity has no layout; the lifecycle methods wrap their work in
        // try/catch.
        if (mSyncClient == null) {
            return;
        }
        setContentView(R.layout.activity_config);
        final View rootView = findViewById(R.id.baseLayout);

        final SettingsStore settings = SettingsStore.getInstance(getApplicationContext());

        // setupTopBar returns the title view that refreshTitle writes into, so refreshTitle has to
        // run after it.
        txtToolbar = ActionBarHelper.setupTopBar(null, this, getString(R.string.configuracion), toolbarListener);
        refreshTitle();
        gridConf = (GridView) findViewById(R.id.listaConfig);

        limitar = (ImageButton) findViewById(R.id.limitar);
        phoneAccessButton = (ImageButton) findViewById(R.id.accessotlfno);

        // This section, and the incoming, outgoing, brightness and date sections hidden below, are
        // set to GONE here and never made visible again in this class.
        final LinearLayout layoutPermitir = (LinearLayout) findViewById(R.id.layoutAccesoTelefono);
        layoutPermitir.setVisibility(View.GONE);
        telefonoOnOff = (ImageButton) findViewById(R.id.fechalibre);
        barraBrillo = (SeekBar) findViewById(R.id.seekBar);
        silenciar = (ImageButton) findViewById(R.id.silenciar);
        barraSonido = (SeekBar) findViewById(R.id.vol);
        cIn = (TextView) findViewById(R.id.txtEntrantes);
        cOut = (TextView) findViewById(R.id.txtSalientes);
        // Stored before the menu exists; onCreateOptionsMenu and refreshState apply it later.
        this.setMenuIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

        elements = new ArrayList();

        final LinearLayout layoutEntrantes = (LinearLayout) findViewById(R.id.incomingLayout);
        layoutEntrantes.setVisibility(View.GONE);
        final LinearLayout layoutSalientes = (LinearLayout) findViewById(R.id.outgoingLayout);
        layoutSalientes.setVisibility(View.GONE);
        spinner = null;
        try {
            // The initial load registers this activity as the SettingsSync listener. Results come
            // back through onSyncStarted, onSyncFinished, onSyncCancelled and onDataChanged.
            SyncUtils.runIfConnected(this, new SyncCallback() {
                @Override
                public boolean onFailure() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    // showProgress only shows a dialog when mIsResumed is true. If this runs
                    // during onCreate the flag is still false and no spinner appears;
                    // onSyncStarted tries again once the sync begins.
                    showProgress();
                    SettingsSync.register(ConfActivity.this, PhoneList.SELECTED, true, ConfActivity.this);
                }
            });
        }catch (Exception e){
            Log.d("Genio", Log.getStackTraceString(e));
        }

        // Does not flip its own state on tap. It sends 0 while not activated and 3 while
        // activated, and refreshState later sets the activated state from the stored phone access.
        phoneAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SyncUtils.runIfConnected(ConfActivity.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        if (!phoneAccessButton.isActivated()) {
                            SettingsSync.setAc(PhoneList.SELECTED, 0);
                        } else {
                            SettingsSync.setAc(PhoneList.SELECTED, 3);
                        }
                    }
                });
            }
        });

        // While not activated it sends -1, the stored brightness and 1. Example: a stored
        // brightness of 120 sends (-1, 120, 1). While activated it sends getBrightnessValue, -1
        // and 0. refreshState treats a stored brightness of -1 as limited.
        limitar.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                SyncUtils.runIfConnected(ConfActivity.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        if (!limitar.isActivated()) {
                            int intT = settings.getBrightness(PhoneList.SELECTED);
                            SettingsSync.setBrBsBz(PhoneList.SELECTED, -1, intT, 1);
                        } else {
                            int intT = settings.getBrightnessValue(PhoneList.SELECTED);
                            SettingsSync.setBrBsBz(PhoneList.SELECTED, intT, -1, 0);
                        }
                    }
                });
            }
        });
        layoutBrillo = (LinearLayout) findViewById(R.id.brightLayout);
        layoutBrillo.setVisibility(View.GONE);

        // While not muted it sends -1 and the stored volume, so a volume of 60 sends (-1, 60).
        // While muted it sends the bar progress plus one for both values, so a progress of 40
        // sends (41, 41). refreshState treats a stored volume of -1 as muted.
        silenciar.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                SyncUtils.runIfConnected(ConfActivity.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        if (!silenciar.isActivated()) {
                            int intT = settings.getVolume(PhoneList.SELECTED);
                            SettingsSync.setVlVz(PhoneList.SELECTED, -1, intT);
                        } else {
                            int volTemp = barraSonido.getProgress();
                            volTemp = volTemp + 1;
                            SettingsSync.setVlVz(PhoneList.SELECTED, volTemp, volTemp);
                        }
                    }
                });
            }
        });

        // Only releasing the thumb sends a value, so each drag gesture sends one update and
        // intermediate positions send nothing.
        barraSonido.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                SyncUtils.runIfConnected(ConfActivity.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // Sends the progress as both values; refreshState sets the bar's maximum
                        // to 100, so the range is 0..100.
                        int volTemp = seekBar.getProgress();
                        SettingsSync.setVlVz(PhoneList.SELECTED, volTemp, volTemp);
                    }
                });
            }
        });

        layoutDurationAll = (LinearLayout) findViewById(R.id.dateLayout);
        layoutDurationAll.setVisibility(View.GONE);

        // Fills the views from the cached store before any sync result arrives.
        refreshState();
    }

    /**
     * Read by refreshState and onBackPressed; it returns null until the options menu has been
     * created.
     */
    public MenuItem getMenuItem(){
        return saveMenuItem;
    }
    public Drawable getMenuIcon(){
        return guardarIcon;
    }
    public void setMenuItem(MenuItem item){
        saveMenuItem = item;
    }

    public void setMenuIcon(Drawable icon){
        guardarIcon = icon;
    }

    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    @Override
    public void onSyncStarted() {
        try {
            showProgress();
        } catch (Exception e) {

        }
    }

    /**
     * Clears the field after dismissing, so the next showProgress builds a new dialog and a second
     * dismiss does nothing.
     */
    private void dismissProgress() {
        try {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any spinner already showing, so at most one exists. It is indeterminate and ignores
     * taps outside it, though the back key is not blocked.
     */
    private void showProgress() {
        try {
            if (mIsResumed) {
                if (spinner != null) {
                    spinner.dismiss();
                }
                spinner = new ProgressDialog(this);
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinner.setMessage(getString(R.string.mensDialogProgressLoad));
                spinner.setIndeterminate(true);
                spinner.setCanceledOnTouchOutside(false);
                spinner.show();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Puts the child's name and connection state from SettingsStore into the toolbar title that
     * setupTopBar returned.
     */
    private void refreshTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String deviceName = settings.getChildName(PhoneList.SELECTED);
            boolean isConnected = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, txtToolbar, deviceName, isConnected);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSyncFinished() {
        try {
            dismissProgress();
        } catch (Exception e) {

        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            dismissProgress();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDataChanged() {
        refreshState();
        dismissProgress();
    }

    /**
     * Each read is wrapped in its own try, so one failing setting does not stop the ones after it.
     * The volume read is the exception: if it throws, the outer catch skips everything left,
     * including loadElements.
     */
    private void refreshState() {
        try {
            String consentimiento = "";
            final SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
            try {
                boolean phoneAccess = settings.isPhoneAccess(PhoneList.SELECTED);
                // setActivated is only called when the stored value differs from the current
                // state.
                if (phoneAccessButton.isActivated() != phoneAccess) {
                    phoneAccessButton.setActivated(phoneAccess);
                }
                // The image and the help_show_item tag always follow the activated state; the tag
                // records which drawable is shown.
                if (phoneAccessButton.isActivated()) {
                    phoneAccessButton.setImageResource(R.drawable.activated);
                    phoneAccessButton.setTag(R.id.help_show_item, R.drawable.activated);
                } else {
                    phoneAccessButton.setImageResource(R.drawable.desactivated);
                    phoneAccessButton.setTag(R.id.help_show_item, R.drawable.desactivated);
                }
            }catch (Exception e){
                Log.d("Genio", Log.getStackTraceString(e));
                // When reading fails, the button is left activated.
                phoneAccessButton.setActivated(true);
            }

            try {
                // The first flag equal to 1 wins, in this order. Example: allowCallsEnt 0 and
                // allowAllEnt 1 give the permitirtodoent label even if the whitelist flag is also
                // 1. If no flag matches, the empty string clears the label.
                String consentimientoEnt = "";

                if (settings.getAllowCallsEnt(PhoneList.SELECTED) == 1) {
                    consentimientoEnt = getString(R.string.permitirentrantes);
                } else if (settings.getAllowAllEnt(PhoneList.SELECTED) == 1) {
                    consentimientoEnt = getString(R.string.permitirtodoent);
                } else if (settings.getWhitelistBlockEnt(PhoneList.SELECTED) == 1) {
                    consentimientoEnt = getString(R.string.bloquewhitelistent);
                } else if (settings.getBlacklistEntKey(PhoneList.SELECTED) == 1) {
                    consentimientoEnt = getString(R.string.bloqueoblacklistent);
                }
                // The text is only set when it changes.
                if (!consentimientoEnt.equals(cIn.getText().toString())) {
                    cIn.setText(consentimientoEnt);
                }
            } catch (Exception e) {
            }


            try {
                // Same precedence as the incoming labels: allow calls, allow all, whitelist block,
                // blacklist block, otherwise empty.
                if (settings.getAllowCallsSal(PhoneList.SELECTED) == 1) {
                    consentimiento = getString(R.string.permitirsalientes);
                } else if (settings.getAllowAllSal(PhoneList.SELECTED) == 1) {
                    consentimiento = getString(R.string.permitirtodosal);
                } else if (settings.getWhitelistBlockSal(PhoneList.SELECTED) == 1) {
                    consentimiento = getString(R.string.bloquewhitelistsal);
                } else if (settings.getBlacklistSalKey(PhoneList.SELECTED) == 1) {
                    consentimiento = getString(R.string.bloqueoblacklistsal);
                }
                if (!consentimiento.equals(cOut.getText().toString())) {
                    cOut.setText(consentimiento);
                }
            } catch (Exception e) {
            }

            try{
                if (settings.getBrightness(PhoneList.SELECTED) == 0){
                    layoutBrillo.setVisibility(View.GONE);
                }else{
                    layoutBrillo.setVisibility(View.GONE);
                }
            }catch (Exception e){
            }
            try {
                // A stored brightness of -1 means limitar is active, and then barraBrillo is
                // disabled. The bar's range is 0..254.
                boolean brightnessLimited = (settings.getBrightness(PhoneList.SELECTED) == -1);
                if (limitar.isActivated() != brightnessLimited) {
                    limitar.setActivated(brightnessLimited);
                }
                if (limitar.isActivated()) {
                    barraBrillo.setEnabled(false);
                    limitar.setImageResource(R.drawable.activated);
                    limitar.setTag(R.id.help_show_item, R.drawable.activated);
                } else {
                    barraBrillo.setEnabled(true);
                    limitar.setImageResource(R.drawable.desactivated);
                    limitar.setTag(R.id.help_show_item, R.drawable.desactivated);
                }
                barraBrillo.setMax(254);
            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
                limitar.setActivated(false);
            }
            // A stored volume of -1 means muted.
            final int databaseVolume = settings.getVolume(PhoneList.SELECTED);
            final boolean muted = (databaseVolume == -1);

            try {
                if (silenciar.isActivated() != muted) {
                    silenciar.setActivated(muted);
                }
            }catch (Exception e){
                Log.d("Genio", Log.getStackTraceString(e));
                silenciar.setActivated(false);
            }
            barraSonido.setMax(100);

            // When muted, the bar is disabled and shows getVolumeSave; otherwise it is enabled and
            // shows the stored volume.
            if (silenciar.isActivated()) {
                barraSonido.setEnabled(false);
                int volBackup = settings.getVolumeSave(PhoneList.SELECTED);
                barraSonido.setProgress(volBackup);
                silenciar.setImageResource(R.drawable.activated);
                silenciar.setTag(R.id.help_show_item, R.drawable.activated);
            } else {
                barraSonido.setEnabled(true);
                barraSonido.setProgress(databaseVolume);
                silenciar.setImageResource(R.drawable.desactivated);
                silenciar.setTag(R.id.help_show_item, R.drawable.desactivated);
            }
            try{
                // Activated only when getDiffHour equals "@@", ignoring case. If reading or
                // comparing throws, it stays activated.
                if (settings.getDiffHour(PhoneList.SELECTED).equalsIgnoreCase("@@")) {
                    telefonoOnOff.setActivated(true);
                } else {
                    telefonoOnOff.setActivated(false);
                }
            }catch (Exception e){
                Log.d("Genio", Log.getStackTraceString(e));
                telefonoOnOff.setActivated(true);
            }

            if (telefonoOnOff.isActivated()) {
                telefonoOnOff.setImageResource(R.drawable.activated);
                telefonoOnOff.setTag(R.id.help_show_item, R.drawable.activated);
            }else {
                telefonoOnOff.setImageResource(R.drawable.desactivated);
                telefonoOnOff.setTag(R.id.help_show_item, R.drawable.desactivated);
            }

            try {
                // This only ever enables the save item and sets its icon; nothing here disables it
                // again.
                if (this.getMenuItem()!=null) {
                    if ((settings.isDisqueteConf(PhoneList.SELECTED)) || (settings.isDisqueteSchedule(PhoneList.SELECTED))){
                        this.getMenuItem().setIcon(this.getMenuIcon());
                        this.getMenuItem().setEnabled(true);
                    }
                }
            }catch (Exception e){
                Log.d("Genio", Log.getStackTraceString(e));
            }

            loadElements();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the incoming-call screen with request code 100; onActivityResult handles what it
     * returns.
     */
    public void abrirEntrantes(View ww) {
        Intent i = new Intent(this, ConfLlamadasEnt.class);
        startActivityForResult(i, 100);
    }

    /**
     * Opens the outgoing-call screen with request code 101.
     */
    public void abrirSalientes(View ww) {
        Intent i = new Intent(this, ConfLlamadasSal.class);
        startActivityForResult(i, 101);
    }

    /**
     * Every close path, including up navigation and back, goes through this override and so gets
     * the slide-out animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if ((requestCode == 100) && (resultCode == RESULT_OK)) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncUtils.runIfConnected(this, new SyncCallback() {
                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            SettingsSync.setIn(PhoneList.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onFailure() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    loadElements();
                                }
                            }, 5);
                        }
                    });
                }
            }
            if ((requestCode == 101) && (resultCode == RESULT_OK)) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncUtils.runIfConnected(this, new SyncCallback() {
                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            SettingsSync.setOu(PhoneList.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onFailure() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    loadElements();
                                }
                            }, 5);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.getMenuItem().isEnabled();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_usodisp, menu);

        menu.findItem(R.id.mnuCargar).setVisible(false);
        // setVisible returns the same item, so saveMenuItem holds the save item, hidden. It gets the icon
        // and is enabled when either flag is set.
        saveMenuItem = menu.findItem(R.id.mnuGuardar).setVisible(false);

        final SettingsStore settings = SettingsStore.getInstance(this);
        if ((settings.isDisqueteConf(PhoneList.SELECTED)) || (settings.isDisqueteSchedule(PhoneList.SELECTED))) {
            saveMenuItem.setIcon(guardarIcon);
            saveMenuItem.setEnabled(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{
            dismissProgress();
            SettingsSync.unregister(this);
        }catch (Exception e){
        }
    }

    /**
     * Runs after the connectivity check and finds the tapped feature by comparing the element's
     * label with each string, so grid order does not matter here. For most features a state of 0
     * sends 1 and any other state sends 0.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            final SettingsStore settings = SettingsStore.getInstance(this);
            SyncUtils.runIfConnected(this, new SyncCallback() {
                @Override
                public boolean onFailure() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    if (parent == gridConf) {
                        // The night-mode element is inverted: state 0 means the stored brightness
                        // is not 0. It then sends 0, the current brightness, and 0 if brightness
                        // is positive or 1 otherwise. Example: brightness 150 sends (0, 150, 0)
                        // and brightness -1 sends (0, -1, 1).
                        if (elements.get(position).getName().equals(getString(R.string.modonoche))) {
                            if (elements.get(position).getState() == 0) {
                                int intT = settings.getBrightness(PhoneList.SELECTED);
                                int valores = 1;
                                if (intT > 0) {
                                    valores = 0;
                                } else {
                                    valores = 1;
                                }
                                SettingsSync.setBrBsBz(PhoneList.SELECTED, 0, intT, valores);
                            }else{
                                // State 1 means brightness is 0. A brightness state of 1 sends
                                // (-1, -1, 1); otherwise getBrightnessValue is sent for both
                                // values with 0.
                                int state = settings.getBrightnessState(PhoneList.SELECTED);
                                if (state==1){
                                    SettingsSync.setBrBsBz(PhoneList.SELECTED, -1, -1,1);
                                }else{
                                    int intT = settings.getBrightnessValue(PhoneList.SELECTED);
                                    SettingsSync.setBrBsBz(PhoneList.SELECTED, intT, intT, 0);
                                }
                            }
                        }
                        if (elements.get(position).getName().equals(getString(R.string.modoavion))) {
                            // Enabling airplane mode asks first. The dialog cannot be cancelled
                            // and its cancel button is invisible, so OK is the only way out and it
                            // sends 1. Disabling sends 0 at once.
                            if (elements.get(position).getState() == 0) {
                                final Dialog dialog = new Dialog(ConfActivity.this);

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialogo_nuevoregistro);
                                TextView titulo = (TextView) dialog.findViewById(R.id.txtTitulo);
                                titulo.setText(R.string.aviso);
                                TextView txtDesc = (TextView) dialog.findViewById(R.id.txtMsg);
                                txtDesc.setText(R.string.msgavion);
                                EditText txtuser = (EditText) dialog.findViewById(R.id.nuevoRegistro);
                                txtuser.setVisibility(View.GONE);

                                Button btnLogin = (Button) dialog.findViewById(R.id.btnOk);

                                ButtonSpans.applyOkPressedSpans(ConfActivity.this, btnLogin);
                                btnLogin.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        SettingsSync.setAi(PhoneList.SELECTED, 1);
                                        dialog.dismiss();
                                    }
                                });
                                Button btnLoginCancelar = (Button) dialog.findViewById(R.id.btnCancel);

                                ButtonSpans.applyBackSpans(ConfActivity.this, btnLoginCancelar);
                                btnLoginCancelar.setVisibility(View.INVISIBLE);
                                btnLoginCancelar.setOnClickListener(new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();

                            } else {
                                SettingsSync.setAi(PhoneList.SELECTED, 0);
                            }
                        }
                        // Internet, webcam, bluetooth, settings, store, external storage and USB
                        // all follow the same rule: state 0 sends 1, anything else sends 0.
                        if (elements.get(position).getName().equals(getString(R.string.configinternet))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setIt(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setIt(PhoneList.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getName().equals(getString(R.string.webcam))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setCa(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setCa(PhoneList.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getName().equals(getString(R.string.bluetooth))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setBl(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setBl(PhoneList.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getName().equals(getString(R.string.ajustes))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setSe(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setSe(PhoneList.SELECTED, 0);
                            }
                        }
                        if (elements.get(position).getName().equals(getString(R.string.playstore))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setMp(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setMp(PhoneList.SELECTED, 0);
                            }
                        }
                        if (elements.get(position).getName().equals(getString(R.string.almacenamientoext))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setEx(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setEx(PhoneList.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getName().equals(getString(R.string.cablepc))) {
                            if (elements.get(position).getState() == 0) {
                                SettingsSync.setUb(PhoneList.SELECTED, 1);
                            } else {
                                SettingsSync.setUb(PhoneList.SELECTED, 0);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    /**
     * The schedule item is consumed with no action. Save and load each show a confirmation whose
     * buttons only close the dialog; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        final CharSequence okLabel = ButtonSpans.getOkSpanVariant3(this);
        final CharSequence backLabel = ButtonSpans.getBackSpanVariant(this);

        switch (item.getItemId()) {
            case R.id.mnuHorario:
                return true;
            case R.id.mnuGuardar:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.areyousurenorm))
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                            }
                        })
                        .setNegativeButton(backLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            case R.id.mnuCargar:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.areyousurenorm))
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(backLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The flag is cleared first, so sync results that arrive after this no longer show dialogs;
     * the listener is then detached from the client.
     */
    protected void onPause() {
        super.onPause();

        try {
            mIsResumed = false;
            mDialogError.dismiss(true);
            mSyncClient.removeListener(syncListener);
        }catch (Exception e){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            mIsResumed = true;
            ActionBarHelper.adjustActionBar(this);

            if (!NetworkMonitor.isNetworkConnected(this)) {
                mDialogError.show();
            }
            mSyncClient.addListener(syncListener);
        }catch (Exception e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the list in a fixed order of nine entries: webcam, store, settings, bluetooth,
     * airplane mode, night mode, internet, external storage and USB. The stored value becomes the
     * element state, and only a value of 1 gets the enabled icon. Example: a stored 2 shows the
     * disabled icon, yet onItemClick treats it as nonzero and sends 0.
     */
    public void loadElements() {
        this.elements.clear();
        SettingsStore db = SettingsStore.getInstance(this);

        if (db.getWebcam(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_black_24dp, db.getWebcam(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_disabled_black_24dp, db.getWebcam(PhoneList.SELECTED)));
        }

        if (db.getMp(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_black_24dp, db.getMp(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_disabled_black_24dp, db.getMp(PhoneList.SELECTED)));
        }

        if (db.getSettings(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_black_24dp, db.getSettings(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_disabled_black_24dp, db.getSettings(PhoneList.SELECTED)));
        }

        if (db.getBluetooth(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_black_24dp, db.getBluetooth(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_disabled_black_24dp, db.getBluetooth(PhoneList.SELECTED)));
        }

        if (db.getAirplaneMode(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_black_24dp, db.getAirplaneMode(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_disabled_black_24dp, db.getAirplaneMode(PhoneList.SELECTED)));
        }
        Elementos elem1;

        // Night mode is inverted: a stored brightness of 0 gives state 1 and the enabled icon, any
        // other value gives state 0 and the disabled icon. Each case also records the opposite
        // icon as the alternate.
        if (db.getBrightness(PhoneList.SELECTED) == 0) {
            layoutBrillo.setVisibility(View.GONE);
            elem1 = new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_4_black_24dp, 1);
            elem1.inverted=(1);
            elem1.setAlternateIcon(R.drawable.ic_brightness_disabled_4_black_24dp);
        } else {
            layoutBrillo.setVisibility(View.GONE);
            elem1 = new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_disabled_4_black_24dp, 0);
            elem1.inverted=(1);
            elem1.setAlternateIcon(R.drawable.ic_brightness_4_black_24dp);
        }

        elements.add(elem1);
        if (db.getNoInternet(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_setting_black_24, db.getNoInternet(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_disabled_setting_black_24, db.getNoInternet(PhoneList.SELECTED)));
        }

        if (db.getAlarmExt(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_black_24dp, db.getAlarmExt(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_disabled_black_24dp, db.getAlarmExt(PhoneList.SELECTED)));
        }

        if (db.getUsbPc(PhoneList.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_black_24dp, db.getUsbPc(PhoneList.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_disabled_black_24dp, db.getUsbPc(PhoneList.SELECTED)));
        }

        // A new adapter is built on every reload and the click listener is set again, so the grid
        // always shows the list that was just rebuilt.
        this.adaptardorConfig = new ConfigAdapter(this, elements);
        this.gridConf.setOnItemClickListener(this);
        this.gridConf.setAdapter(adaptardorConfig);
    }
}
