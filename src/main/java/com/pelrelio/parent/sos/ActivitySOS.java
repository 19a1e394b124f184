/*
 * Edits the SOS contacts stored for the currently selected device: three email addresses, a phone
 * number and an emergency phone number. Stored values are read from SettingsStore into the fields,
 * which are then coloured, marked and enabled. A field's value is sent through ContactSync when
 * the field loses focus, when Enter is pressed, or from onPause. It is sent only if the text
 * changed since focus was gained and the device is connected. ContactSync callbacks drive
 * panelHelper, the loading panel, and connectionHelper follows connection status between onResume
 * and onPause.
 */
package com.pelrelio.parent.sos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

public class ActivitySOS extends AppCompatActivity implements SyncListener, OnBackPressedListener {
    /**
     * Views found in onCreate. They stay null when ChatSyncManager.getInstanceOrRedirect returns
     * null, because onCreate returns before looking them up.
     */
    private EditText email1Field, email2Field, email3Field, phoneField, emergencyPhoneField;
    private TextView titleView;
    private MenuItem saveMenuItem;
    private int validColor;
    private String emailPattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";
    private WaitDialog panelHelper = null;
    private ChatSyncManager syncManager = null;
    /**
     * Each baseline is the trimmed field text captured when that field gained focus. A save is
     * sent only if the text at focus loss differs from it.
     */
    private String lastEmergencyPhone = "",
            lastPhone = "",
            lastEmail1 = "",
            lastEmail2 = "",
            lastEmail3 = "";
    private WaitDialog2 connectionHelper = null;
    /**
     * True between onResume and onPause. syncListener.onResult acts on connectionHelper only while
     * this is set.
     */
    private boolean resumed = false;
    /**
     * Index of the field with a pending edit: 0 phone, 1 to 3 the emails, 4 emergency phone, -1
     * none. Focus gain sets it, and every save method resets it to -1.
     */
    private int focusedField = -1;

    /**
     * Registered in onResume and removed in onPause, so these callbacks run only while the
     * activity is in the foreground.
     */
    StatusListener syncListener = new StatusListener() {
        @Override
        public void onResult(boolean finished) {
            try {
                // finished == false shows the connection dialog and true dismisses it. Results
                // that arrive while paused change nothing.
                if ((connectionHelper != null) && resumed) {
                    if (!finished)
                        connectionHelper.show();
                    else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onFailure() {
            try {
                // With no sync manager nothing happens. Otherwise polling restarts and the whole
                // task is closed.
                if (syncManager != null) {
                    syncManager.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCancelled() {
            try {
                refreshTitle();
                // Registers again for the selected device with false as the third argument.
                // onCreate passes true here.
                ContactSync.register(ActivitySOS.this, PhoneList.SELECTED, false, ActivitySOS.this);
                new ParentNotificationStore(ActivitySOS.this, PhoneList.SELECTED).showNext(ActivitySOS.this);
            } catch (Exception ex) {
            }
        }
    };

    // Saves the field that was being edited when the activity lost focus
    private void dispatchPendingSave() {
        // Called from onPause so an edit still in the focused field is sent even though focus
        // never left it. With -1 no case matches and nothing is sent.
        switch (focusedField) {
            case 0:
                savePhone();
                break;
            case 1:
                saveEmail1();
                break;
            case 2:
                saveEmail2();
                break;
            case 3:
                saveEmail3();
                break;
            case 4:
                saveEmergencyPhone();
                break;
        }
    }

    private void saveEmail1() {
        try {
            final String text = email1Field.getText().toString().trim();
            if (!text.equals(lastEmail1) && (text.equals("") || text.matches(emailPattern))) {
                // The update runs only in onSuccess, and the text was captured before the call. A
                // change made while disconnected is not retried, because focusedField is reset
                // below either way.
                SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ContactSync.updateEmail1(PhoneList.SELECTED, text);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d("ActivitySOS", Log.getStackTraceString(ex));
        }
        // Reset whether or not anything was sent or an exception was caught, so onPause will not
        // send this field a second time.
        focusedField = -1;
    }

    private void saveEmail2() {
        try {
            final String text = email2Field.getText().toString().trim();
            // Uses the same rule as saveEmail1: the text is sent if it changed and is empty or
            // matches emailPattern.
            if (!text.equals(lastEmail2) && (text.equals("") || text.matches(emailPattern))) {
                SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ContactSync.updateEmail2(PhoneList.SELECTED, text);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d("ActivitySOS", Log.getStackTraceString(ex));
        }
        focusedField = -1;
    }

    private void saveEmail3() {
        try {
            final String text = email3Field.getText().toString().trim();
            // Uses the same rule as saveEmail1, applied to the third address.
            if (!text.equals(lastEmail3) && (text.equals("") || text.matches(emailPattern))) {
                SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ContactSync.updateEmail3(PhoneList.SELECTED, text);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d("ActivitySOS", Log.getStackTraceString(ex));
        }
        focusedField = -1;
    }

    private void saveEmergencyPhone() {
        try {
            final String text = emergencyPhoneField.getText().toString().trim();
            // The phone fields have no format check. Any changed text, including an empty one, is
            // sent.
            if (!text.equals(lastEmergencyPhone)) {
                SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ContactSync.updateEmergencyPhone(PhoneList.SELECTED, text);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d("ActivitySOS", Log.getStackTraceString(ex));
        }
        focusedField = -1;
    }

    private void savePhone() {
        try {
            final String text = phoneField.getText().toString().trim();
            // Works like saveEmergencyPhone: only a difference from lastPhone is required.
            if (!text.equals(lastPhone)) {
                SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ContactSync.updatePhone(PhoneList.SELECTED, text);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d("ActivitySOS", Log.getStackTraceString(ex));
        }
        focusedField = -1;
    }

    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(ActivitySOS.this, 64, R.array.help_sos, new TouchHintLayout.OverlayListener() {
                });
            } catch (Exception ex) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                // The selector dialog is shown only when the check reports more than one device.
                // Otherwise tapping info does nothing.
                DeviceSelectDialog dm = new DeviceSelectDialog(ActivitySOS.this, ParentList.ROL_CHANGE_ADVANCED);
                if (dm.hasMultipleDevices())
                    dm.show();
            } catch (Exception ex) {
            }
        }
    };

    private void refreshTitle() {
        try {
            SettingsStore ss = SettingsStore.getInstance(this);
            // The title shows the selected device's child name together with its stored connection
            // state.
            String childName = ss.getChildName(PhoneList.SELECTED);
            boolean status = ss.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, titleView, childName, status);
        } catch (Exception ex) {
        }
    }

    /**
     * Reloads all five fields from SettingsStore. This replaces whatever text is currently in
     * them, including unsaved edits.
     */
    private void refreshFieldColors() {
        try {
            SettingsStore ss = SettingsStore.getInstance(this);
            // Every field starts with the error color. Each is replaced by validColor with a check
            // icon when its stored value is non-empty.
            email1Field.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            email2Field.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            email3Field.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            validColor = getResources().getColor(R.color.colorTextValidationReady);
            // An exception from any email getter skips the remaining email fields but not the
            // phone fields below.
            try {
                String mc = ss.getEmail1(PhoneList.SELECTED);
                if (!mc.equals("")) {
                    email1Field.setTextColor(validColor);
                    email1Field.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
                } else {
                    email1Field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                email1Field.setText(mc);
                String mc2 = ss.getEmail2(PhoneList.SELECTED);
                if (!mc2.equals("")) {
                    email2Field.setTextColor(validColor);
                    email2Field.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
                } else {
                    email2Field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                email2Field.setText(mc2);
                String mc3 = ss.getEmail3(PhoneList.SELECTED);
                if (!mc3.equals("")) {
                    email3Field.setTextColor(validColor);
                    email3Field.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
                } else {
                    email3Field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                email3Field.setText(mc3);
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }

            email1Field.setEnabled(true);
            email2Field.setEnabled(!email1Field.getText().toString().isEmpty());
            email3Field.setEnabled(!email2Field.getText().toString().isEmpty());

            // The phone fields follow the same rule as the emails: error colour with no icon when
            // empty, valid colour with a check icon otherwise.
            String mc = ss.getPhone(PhoneList.SELECTED);
            phoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            if (!mc.equals("")) {
                phoneField.setTextColor(validColor);
                phoneField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
            } else {
                phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            phoneField.setText(mc);

            mc = ss.getEmergencyPhone(PhoneList.SELECTED);
            emergencyPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            if (!mc.equals("")) {
                emergencyPhoneField.setTextColor(validColor);
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_single, 0, 0, 0);
            } else {
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            emergencyPhoneField.setText(mc);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onWaitDialogBackPressed() {
        // Pressing back on one of this activity's wait dialogs closes the activity.
        finish();
    }

    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public void setSaveMenuItem(final MenuItem saveMenuItem) {
        this.saveMenuItem = saveMenuItem;
    }

    public void setSaveIcon(Drawable d) {
    }

    @Override
    public void onSyncStarted() {
        try {
            // panelHelper is null when onCreate returned early. The try absorbs that case here and
            // in the callbacks below.
            panelHelper.show();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncFinished() {
        try {
            panelHelper.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            panelHelper.release(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Refreshes the fields from storage after synced data changes. The release sits in its own try
     * so the panel is freed even if the refresh throws.
     */
    @Override
    public void onDataChanged() {
        try {
            refreshFieldColors();
        } catch (Exception ex) {
        }

        try {
            panelHelper.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so that the slide animation is used for this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Records in SettingsStore whether the save menu item was enabled when the user left.
        // Depends on onCreateOptionsMenu having set saveMenuItem.
        if (getSaveMenuItem().isEnabled()) {
            SettingsStore.getInstance(this).setDisqueteSos(true);
        } else {
            SettingsStore.getInstance(this).setDisqueteSos(false);
        }

        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Records the same flag as onSupportNavigateUp, after the superclass handles back.
        if (getSaveMenuItem().isEnabled()) {
            SettingsStore.getInstance(this).setDisqueteSos(true);
        } else {
            SettingsStore.getInstance(this).setDisqueteSos(false);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // connectionHelper is built before the null check, so it exists even when the rest of setup is
        // skipped. Later lifecycle uses of syncManager sit inside try blocks.
        syncManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        if (syncManager == null)
            return;
        try {
            setContentView(R.layout.sos_activity);
            View contentView = this.findViewById(R.id.baseLayout);
            // Both dialogs receive this activity as their back-press listener, which routes to
            // onWaitDialogBackPressed.
            panelHelper = new WaitDialog(this, this);
            // helpListener handles title and info taps in the top bar. titleView is kept so
            // refreshTitle can update it later.
            titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.sos), helpListener);
            refreshTitle();
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }

        ((LinearLayout) findViewById(R.id.layoutEmergencies)).setVisibility(View.GONE);
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        // These lookups sit outside the try above, so they still run if the layout setup there
        // threw.
        email1Field = (EditText) findViewById(R.id.edCorreo1);
        email2Field = (EditText) findViewById(R.id.edCorreo2);
        email3Field = (EditText) findViewById(R.id.edCorreo3);
        phoneField = (EditText) findViewById(R.id.edTlfno);
        emergencyPhoneField = (EditText) findViewById(R.id.edTlfnoEmergencies);

        // The fields must be filled before the focus listeners are attached. A field that gets
        // focus then takes the loaded value as its baseline.
        refreshFieldColors();
        email1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus gain records the baseline and marks the field pending, and focus loss compares
            // and saves. The other four fields repeat this pattern with their own baseline and
            // index.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveEmail1();
                } else {
                    lastEmail1 = email1Field.getText().toString().trim();
                    focusedField = 1;
                }
            }
        });

        email1Field.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Enter on key-down clears focus, which fires the focus-loss save. Returning true
                // consumes the key so the field does not handle Enter itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    email1Field.clearFocus();
                    return true;
                }
                return false;
            }
        });

        email2Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveEmail2();
                } else {
                    lastEmail2 = email2Field.getText().toString().trim();
                    focusedField = 2;
                }
            }
        });

        email2Field.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    email2Field.clearFocus();
                    return true;
                }
                return false;
            }
        });

        email3Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveEmail3();
                } else {
                    lastEmail3 = email3Field.getText().toString().trim();
                    focusedField = 3;
                }
            }
        });

        email3Field.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    email3Field.clearFocus();
                    return true;
                }
                return false;
            }
        });

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    savePhone();
                } else {
                    lastPhone = phoneField.getText().toString().trim();
                    focusedField = 0;
                }
            }
        });

        phoneField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    phoneField.clearFocus();
                    return true;
                }
                return false;
            }
        });

        emergencyPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveEmergencyPhone();
                } else {
                    lastEmergencyPhone = emergencyPhoneField.getText().toString().trim();
                    focusedField = 4;
                }
            }
        });

        emergencyPhoneField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    emergencyPhoneField.clearFocus();
                    return true;
                }
                return false;
            }
        });

        // The first load runs only when connected. panelHelper is shown here and released by
        // onDataChanged, onSyncFinished or onSyncCancelled.
        SyncUtils.runIfConnected(ActivitySOS.this, new SyncCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onSuccess() {
                // The panel is shown only when connected, just before the device registration that
                // loads the data.
                panelHelper.show();
                ContactSync.register(ActivitySOS.this, PhoneList.SELECTED, true, ActivitySOS.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both load and save items are hidden. The save item is still kept so the back and up
        // handlers can read its enabled state.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        MenuItem btnSave = menu.findItem(R.id.mnuGuardar).setVisible(false);
        setSaveMenuItem(btnSave);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the loading panel and unregisters from ContactSync, which pairs with the
            // register calls in onCreate and onCancelled.
            panelHelper.release(true);
            ContactSync.unregister(ActivitySOS.this);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // The item id is read but not used. Every item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The pending save runs before the status listener is removed and before resumed is
            // cleared. A save that is cut off by leaving the screen still goes through
            // runIfConnected.
            dispatchPendingSave();
            resumed = false;
            // Any connection dialog is hidden while paused. onResume shows it again if the network
            // is still down.
            connectionHelper.dismiss(true);
            syncManager.removeListener(syncListener);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            // A field that kept focus across the pause is marked pending again, with its current
            // text as the new baseline.
            View focused = getCurrentFocus();
            if (focused == phoneField || focused == email1Field || focused == email2Field
                    || focused == email3Field || focused == emergencyPhoneField) {
                // Calls the field's own focus listener with hasFocus true, which resets its
                // baseline and focusedField without a save.
                focused.getOnFocusChangeListener().onFocusChange(focused, true);
            }
            ActionBarHelper.adjustActionBar(ActivitySOS.this);
            // connectionHelper is shown right away when there is no network, before any status
            // result arrives.
            if (!NetworkMonitor.isNetworkConnected(ActivitySOS.this)) {
                connectionHelper.show();
            }
            // Added after resumed is set, so the first onResult can already show or dismiss
            // connectionHelper.
            syncManager.addListener(syncListener);
        } catch (Exception ex) {
        }
    }


}
