/*
 * Shows and edits, for the phone in PhoneList.SELECTED, two on/off flags and two phone numbers
 * read from SettingsStore: an emergency number and a parent number. onCreate builds the views.
 * When SyncUtils reports a connection, it shows the wait dialog and registers with ContactSync,
 * whose SyncListener callbacks hide that dialog and, on onDataChanged, reload the views. Each
 * phone field records its trimmed text when it gains focus and sends a changed value when it loses
 * focus or Enter is pressed, and pendingField lets onPause send a field that is still being
 * edited. Between onResume and onPause, sessionListener shows or hides a connection dialog as the
 * session reports its state.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.pelrelio.sync.ContactSync;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

public class LockLayoutSettingsActivity extends AppCompatActivity implements SyncListener, OnBackPressedListener
{
    /**
     * Shown while ContactSync loads data and released by the sync callbacks and onDestroy; it is
     * created only when sessionManager is non-null, and the try blocks around its calls catch the
     * exception otherwise.
     */
    private WaitDialog		    waitDialog 					= null;
    /**
     * Null when getInstanceOrRedirect returns null, in which case onCreate sets no layout and the
     * lifecycle methods' calls on it throw into their catch blocks.
     */
    private ChatSyncManager     sessionManager					= null;
    private WaitDialog2         connectionHelper                   = null;
    /**
     * True only between onResume and onPause, so sessionListener.onResult never shows the
     * connection dialog on a paused screen.
     */
    private boolean             resumed                         = false;
    private ImageButton 		emergencyCallButton				= null;
    private ImageButton 		parentCallButton				= null;
    private EditText			emergencyPhoneField 			= null;
    private EditText			parentPhoneField 				= null;
    /**
     * Trimmed text of each field at the moment it gained focus; the save methods send only when
     * the current trimmed text differs from this value.
     */
    private String 				savedEmergencyPhone 			= "";
    private String 				savedParentPhone 				= "";
    private int 				pendingField 					= -1;
    private MenuItem            menuItem;
    private Drawable saveIcon;
    private TextView            titleView;
    StatusListener sessionListener = new StatusListener()
    {
        @Override
        public void onResult(boolean connected)
        {
            try
            {
                // A disconnect shows the connection dialog and a reconnect dismisses it, but only
                // while resumed and only once onCreate has built the helper.
                if (connectionHelper != null && resumed)
                {
                    if (!connected)
                        connectionHelper.show();
                    else
                        connectionHelper.dismiss(true);
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onFailure()
        {
            try
            {
                if (sessionManager != null)
                {
                    // Restarts session polling and closes the whole task; skipped when no session
                    // manager was obtained.
                    sessionManager.startPolling();
                    finishAndRemoveTask();
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onCancelled()
        {
            try
            {
                // Refreshes the title, registers with ContactSync again for the selected phone
                // (passing false where onCreate passes true), and shows the next stored
                // notification.
                refreshStatusTitle();
                ContactSync.register(LockLayoutSettingsActivity.this, PhoneList.SELECTED, false, LockLayoutSettingsActivity.this);
                ParentNotificationStore notifStore = new ParentNotificationStore(LockLayoutSettingsActivity.this, PhoneList.SELECTED);
                notifStore.showNext( LockLayoutSettingsActivity.this );
            }
            catch (Exception e) {}
        }
    };

    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener()
    {
        @Override
        public void onTitleClick()
        {
            try
            {
                ActionBarHelper.showHelp(LockLayoutSettingsActivity.this, 64, R.array.help_locklayoutsettings, new TouchHintLayout.OverlayListener() {});
            }
            catch(Exception e){}
        }

        @Override
        public void onInfoClick()
        {
            DeviceSelectDialog dialog;

            try
            {
                // The device picker opens only when hasMultipleDevices reports more than one
                // device to choose from.
                dialog = new DeviceSelectDialog(LockLayoutSettingsActivity.this, ParentList.ROL_CHANGE_ADVANCED);
                if (dialog.hasMultipleDevices())
                    dialog.show();
            }
            catch(Exception e){}
        }
    };

    // pendingField: 0 = parent phone being edited, 1 = emergency phone being edited
    private void commitPendingEdit()
    {
        // Called from onPause so that a field that still has focus when the screen leaves is sent;
        // with -1 nothing happens, and both save methods set -1 afterwards even if they fail.
        switch (pendingField)
        {
            case 0:
                saveParentPhone();
                break;

            case 1:
                saveEmergencyPhone();
                break;
        }
    }

    private void saveEmergencyPhone()
    {
        String text;

        try
        {
            // Trimming means padding alone never counts as a change: a recorded "600" and a
            // current text of " 600 " compare equal, so nothing is sent.
            text = emergencyPhoneField.getText().toString().trim();
            if (!text.equals(savedEmergencyPhone))
            {
                // The send runs only through onSuccess, when SyncUtils finds a connection; the
                // local text variable is assigned once, so the callback can capture it.
                SyncUtils.runIfConnected(LockLayoutSettingsActivity.this, new SyncCallback()
                {
                    @Override
                    public boolean onFailure()
                    {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        ContactSync.updateEmergencyPhone(PhoneList.SELECTED, text);
                    }
                });
            }
        }
        catch(Exception e)
        {
            Log.d("LockLayoutSettings", Log.getStackTraceString(e));
        }
        // The reset sits outside the try, so it also runs after an exception.
        pendingField = -1;
    }

    private void saveParentPhone()
    {
        String text;

        try
        {
            text = parentPhoneField.getText().toString().trim();
            // Uses the same comparison as the emergency field, but sends through
            // ContactSync.sendParentPhone.
            if (!text.equals(savedParentPhone))
            {
                SyncUtils.runIfConnected(LockLayoutSettingsActivity.this, new SyncCallback()
                {
                    @Override
                    public boolean onFailure()
                    {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        ContactSync.sendParentPhone(PhoneList.SELECTED, text);
                    }
                });
            }
        }
        catch(Exception e)
        {
            Log.d("LockLayoutSettings", Log.getStackTraceString(e));
        }
        pendingField = -1;
    }

    private void refreshStatusTitle()
    {
        String title;
        SettingsStore settings;

        try
        {
            settings = SettingsStore.getInstance(this);
            title = settings.getChildName(PhoneList.SELECTED);
            // The title is the selected child's name, and the connected flag from SettingsStore
            // picks the status shown with it.
            ActionBarHelper.setStatusText(this, titleView, title, settings.isConnected(PhoneList.SELECTED));
        }
        catch(Exception e){}
    }

    private void refreshViews()
    {
        SettingsStore       settings;
        String              phone;
        int                 color;

        try
        {
            settings = SettingsStore.getInstance(this);

            // A button counts as activated only when its stored value is exactly 1; any other
            // value shows the desactivated image.
            int emergencyFlag = settings.getActivateKey(PhoneList.SELECTED);
            int parentFlag = settings.getParentsKey(PhoneList.SELECTED);

            emergencyCallButton.setActivated(emergencyFlag == 1);
            parentCallButton.setActivated(parentFlag == 1);

            if (emergencyCallButton.isActivated())
            {
                emergencyCallButton.setImageResource(R.drawable.activated);
                // The drawable id is also stored as a tag under R.id.help_show_item, so the tag
                // always matches the image just set.
                emergencyCallButton.setTag(R.id.help_show_item, R.drawable.activated);
            }
            else
            {
                emergencyCallButton.setImageResource(R.drawable.desactivated);
                emergencyCallButton.setTag(R.id.help_show_item, R.drawable.desactivated);
            }

            if (parentCallButton.isActivated())
            {
                parentCallButton.setImageResource(R.drawable.activated);
                parentCallButton.setTag(R.id.help_show_item, R.drawable.activated);
            }
            else
            {
                parentCallButton.setImageResource(R.drawable.desactivated);
                parentCallButton.setTag(R.id.help_show_item, R.drawable.desactivated);
            }

            phone = settings.getEmergencyPhone(PhoneList.SELECTED);
            // The error colour is set first and is replaced by the ready colour and a check icon
            // only when a number is stored; with no number, the field keeps the error colour and
            // its compound drawables are cleared.
            emergencyPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            color = getResources().getColor(R.color.colorTextValidationReady);
            if (!phone.equals(""))
            {
                emergencyPhoneField.setTextColor(color);
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
            }
            else
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Runs on each onDataChanged, so the stored value overwrites whatever the field
            // currently holds.
            emergencyPhoneField.setText(phone);

            // The parent field is filled from getParentNewPhone with the same colour and icon
            // rules as the emergency field.
            phone = settings.getParentNewPhone(PhoneList.SELECTED);
            parentPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            color = getResources().getColor(R.color.colorTextValidationReady);
            if (!phone.equals(""))
            {
                parentPhoneField.setTextColor(color);
                parentPhoneField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
            }
            else
                parentPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            parentPhoneField.setText(phone);
        }
        catch(Exception e){}
    }

    public MenuItem getMenuItem() {
        return    menuItem;    }

    public Drawable getSaveIcon() {        return saveIcon;    }

    public void setMenuItem(MenuItem menuItem) {        this.menuItem = menuItem;    }

    /**
     * Pressing back while a wait dialog is up closes this screen.
     */
    @Override
    public void onWaitDialogBackPressed()
    {
        finish();
    }

    public void setSaveIcon(Drawable saveIcon) {        this.saveIcon = saveIcon;    }

    /**
     * onSyncStarted puts the wait dialog up, and the other three take it down.
     */
    @Override
    public void onSyncStarted()
    {
        try     {       waitDialog.show();    }
        catch(Exception e){}
    }

    @Override
    public void onSyncFinished()
    {
        try     {       waitDialog.release(true);    }
        catch(Exception e){}
    }
    @Override
    public void onSyncCancelled()
    {
        try     {       waitDialog.release(true);    }
        catch(Exception e){}
    }

    @Override
    public void onDataChanged()
    {
        // Separate try blocks, so the wait dialog is released even when refreshing the views
        // throws.
        try             {       refreshViews();   }
        catch(Exception e){}
        try             {       waitDialog.release(true);   }
        catch(Exception e){}
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Before closing, stores as the DisqueteAdjustBlock setting whether the hidden save item
        // is enabled, which happens only when isDisqueteAdjust was true at menu creation.
        if (getMenuItem().isEnabled())
            SettingsStore.getInstance( this ).setDisqueteAdjustBlock(true);
        else
            SettingsStore.getInstance( this ).setDisqueteAdjustBlock(false);
        finish();
        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When no session manager is returned, only the connection helper is built and the screen
        // is left without a layout.
        sessionManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper  = new WaitDialog2(this, this);
        if (sessionManager != null)
        {
            try
            {
                setContentView(R.layout.activity_bloqueo);
                findViewById( R.id.baseLayout );
                // Everything up to the title refresh shares one try block whose exception is only
                // logged, so the view lookups below still run.
                waitDialog = new WaitDialog(this, this);

                titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.ajustesbloqueo), helpListener);

                refreshStatusTitle();
            }
            catch(Exception e)
            {
                Log.d("Genio", Log.getStackTraceString(e));
            }

            // The emergencies section is made visible, while the layoutBtnParent and
            // layoutBtnEmergencies rows are hidden.
            LinearLayout b7 = (LinearLayout) findViewById(R.id.layoutEmergencies);
            b7.setVisibility(View.VISIBLE);

            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
            emergencyCallButton = (ImageButton)findViewById(R.id.llamaremer);
            parentCallButton = (ImageButton)findViewById(R.id.llamarpad);

            LinearLayout b11 = (LinearLayout) findViewById(R.id.layoutBtnParent);
            b11.setVisibility(View.GONE);
            LinearLayout b12 = (LinearLayout) findViewById(R.id.layoutBtnEmergencies);
            b12.setVisibility(View.GONE);

            emergencyPhoneField = findViewById(R.id.edTlfnoEmergencies);
            // Gaining focus records the current text and marks field 1 as pending; losing focus
            // sends any change, so a typed number is sent once per editing session.
            emergencyPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (!hasFocus)
                        saveEmergencyPhone();
                    else
                    {
                        savedEmergencyPhone = emergencyPhoneField.getText().toString().trim();
                        pendingField        = 1;
                    }
                }
            });
            emergencyPhoneField.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter on key-down clears focus, which sends the number through the focus
                    // listener; returning true consumes the key so no line break is typed, while
                    // other keys and the key-up pass through.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        emergencyPhoneField.clearFocus();
                        return true;
                    }
                    else
                        return false;
                }
            });

            parentPhoneField = findViewById(R.id.edPhoneParent);
            // Same focus and Enter handling as the emergency field, but it marks field 0 as
            // pending.
            parentPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (!hasFocus)
                        saveParentPhone();
                    else
                    {
                        savedParentPhone = parentPhoneField.getText().toString().trim();
                        pendingField        = 0;
                    }
                }
            });
            parentPhoneField.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        parentPhoneField.clearFocus();
                        return true;
                    }
                    else
                        return false;
                }
            });

            // The initial load happens only when connected: the wait dialog is shown first, then
            // the activity registers with ContactSync for the selected phone, and the sync
            // callbacks release the dialog.
            SyncUtils.runIfConnected(LockLayoutSettingsActivity.this, new SyncCallback()
            {
                @Override
                public boolean onFailure()
                {
                    return false;
                }

                @Override
                public void onSuccess()
                {
                    waitDialog.show();
                    ContactSync.register(LockLayoutSettingsActivity.this, PhoneList.SELECTED, true, LockLayoutSettingsActivity.this);
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_usodisp, menu);
        // Both menu items are hidden. mnuGuardar is kept as the item read by onSupportNavigateUp
        // and gets the save icon and enabled state only when isDisqueteAdjust is true; it stays
        // hidden either way.
        MenuItem menuItem = menu.findItem(R.id.mnuCargar);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.mnuGuardar);
        menuItem.setVisible(false);
        setMenuItem( menuItem );

        if (SettingsStore.getInstance(this).isDisqueteAdjust()) {
            getMenuItem().setIcon(getSaveIcon());
            getMenuItem().setEnabled( true );
        }
        return true;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            waitDialog.release(true);
            // Releases the wait dialog and unregisters this activity from ContactSync, undoing the
            // register calls made in onCreate and onCancelled.
            ContactSync.unregister(this);
        }
        catch (Exception e) {}
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        // Every item falls through to the default handling in the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // The listener is removed and resumed cleared before the dialog is dismissed; then any
            // field still being edited is sent while the screen is leaving.
            sessionManager.removeListener(sessionListener);
            resumed = false;
            connectionHelper.dismiss(true);

            commitPendingEdit();
        }
        catch(Exception e){}
    }


    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // The connection dialog is shown at once when there is no network, before the session
            // listener is attached to report later changes.
            resumed = true;
            ActionBarHelper.adjustActionBar(this);
            if (!NetworkMonitor.isNetworkConnected(this))
                connectionHelper.show();

            sessionManager.addListener(sessionListener);
        }
        catch(Exception e){}
    }
}
