/*
 * Shows the advanced settings list for the child device held in PhoneList.SELECTED and runs the
 * flow behind each row. loadOptions builds the rows from the current parent's role, and
 * onItemClick dispatches on each row's code. Most flows first pass SyncUtils.runIfConnected, then
 * often a PinDialog and one or more confirmation dialogs, and end in a sync or cloud request for
 * the selected device. refreshList reloads the parent list and rebuilds the rows; it runs from
 * swipe-to-refresh, from the menu and, after an unlink, through UnlinkClickListener, UnlinkTask
 * and UnlinkCallback, which share the progreso wait dialog. A StatusListener on ChatSyncManager
 * drives the offline notice and reloads the header and rows.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ActionCallback;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.ConfirmDialog;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.PinDialog;
import com.pelrelio.parent.dialogs.ResultListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.sos.ActivitySOS;
import com.pelrelio.sync.CallLogSync;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ChildProfileSync;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.FilterHistorySync;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

/**
 * The activity is its own swipe-refresh listener (onRefresh) and its own row click listener, which
 * loadOptions attaches to optionsList. As an OnBackPressedListener it handles back presses through
 * onWaitDialogBackPressed; it passes itself to both wait dialogs it builds.
 */
public class AdvancedChildActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, OnBackPressedListener
{
    /**
     * Set from the return value of ActionBarHelper.setupTopBar in onCreate. refreshHeader writes
     * the child name and connection state into it, so it must exist before the first refreshHeader
     * call.
     */
    private TextView statusView;
    /**
     * loadOptions gives this list a new adapter and this activity as item click listener on every
     * call. onResume sets the adapter on it again.
     */
    private ListView optionsList ;
    /**
     * Backing rows for the adapter. onCreate creates it before the first loadOptions, loadOptions
     * clears and refills it, and onItemClick indexes into it by row id.
     */
    private ArrayList<AdvancedOptions> arrayouptions;
    /**
     * Replaced with a new OptionsAdapter over arrayouptions on every loadOptions call.
     */
    private OptionsAdapter adapter;
    /**
     * Its spinner is stopped in each branch of refreshList, including the offline branch, so a
     * pull always ends.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the result of getInstanceOrRedirect. When that is null, onCreate returns before the
     * layout and the other views are set up.
     */
    private ChatSyncManager syncManager = null;
    /**
     * Created in onCreate after the layout. It is package-visible because
     * UnlinkClickListener.progress() returns it to UnlinkTask, which shows it before the unlink
     * request. refreshList releases it when the reload that follows finishes. pantRenombrar also
     * shows and releases it around the rename request.
     */
    WaitDialog progreso =null;
    Handler handl = new Handler();
    /**
     * Offline notice. It is created before the syncManager null check in onCreate, so onPause can
     * dismiss it even when the rest of setup was skipped.
     */
    private WaitDialog2 notificar=null;
    /**
     * True between onResume and onPause. listener.onResult shows or hides the offline notice only
     * while this is true.
     */
    private boolean reanudado=false;


    /**
     * Reloads the parent list for the selected device, then rebuilds the options. When offline it
     * only stops the refresh spinner and the wait dialog. A failed load closes the screen. It is
     * package-visible so UnlinkCallback can call it after an unlink.
     */
    final void refreshList()
    {
        SyncUtils.runIfConnected(this,new SyncCallback()
        {
            @Override
            public boolean onFailure()
            {
                // Stop the spinner and any wait dialog an unlink left up, since no request will
                // follow to stop them later.
                swipeRefresh.setRefreshing(false);
                progreso.release(true);
                return false;
            }

            @Override
            public void onSuccess()
            {
                // Both listParents callbacks release this dialog. The unlink flow depends on that
                // release to close the dialog UnlinkTask opened.
                progreso.show();

                // Requests the parents linked to the device in PhoneList.SELECTED; the callbacks
                // below run when the request ends.
                CloudCalls.listParents(AdvancedChildActivity.this, PhoneList.SELECTED, new CloudCalls.ListCallback()
                {
                    @Override
                    public void onLoaded(ArrayList<ParentData> parents)
                    {
                        try
                        {
                            // The rows come from loadOptions, which reads ParentList for the
                            // selected device again rather than using the parents passed in.
                            progreso.release(true);
                            swipeRefresh.setRefreshing(false);
                            loadOptions();
                        } catch (Exception ex)
                        {
                        }
                    }

                    @Override
                    public void onFailure()
                    {
                        try
                        {
                            progreso.release(true);
                            swipeRefresh.setRefreshing(false);
                            // finish() here is this class's override, so the screen leaves with
                            // the slide-back animation.
                            finish();
                        } catch (Exception ex)
                        {
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies the stored child name and connection flag of the selected device into statusView
     * through ActionBarHelper.setStatusText. It needs statusView from setupTopBar, so onCreate
     * calls it only after the top bar is built; listener.onCancelled calls it again.
     */
    private void refreshHeader()
    {
        try
        {
            SettingsStore sets = SettingsStore.getInstance(this);
            String devnam = sets.getChildName(PhoneList.SELECTED);
            boolean state = sets.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, statusView, devnam, state);

        } catch (Exception ex)
        {
        }
    }

    /**
     * Opens OtherParentActivity with the slide-in-from-right pair. The overridden finish() of this
     * screen plays the opposite pair when it closes.
     */
    private void abrirPadres()
    {
        try
        {

            startActivity(new Intent(AdvancedChildActivity.this, OtherParentActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Passed to ActionBarHelper.setupTopBar in onCreate, so taps on the top bar's title and info
     * area arrive here.
     */
    ActionBarHelper.ActionBarListener accionesBanner = new ActionBarHelper.ActionBarListener()
    {

        @Override
        public void onTitleClick()
        {
            try
            {

                // Shows the help overlay built from R.array.help_advancedchild. The
                // OverlayListener is empty, so nothing follows when the overlay ends.
                ActionBarHelper.showHelp(AdvancedChildActivity.this, 64, R.array.help_advancedchild, new TouchHintLayout.OverlayListener()
                {
                });

            } catch (Exception ex)
            {
            }
        }

        @Override
        public void onInfoClick()
        {
            try
            {
                // ROL_CHANGE_ADVANCED is the same right loadOptions passes to ParentList.canAllow
                // to decide whether the lock-settings entry appears.
                DeviceSelectDialog dialog = new DeviceSelectDialog(AdvancedChildActivity.this, ParentList.ROL_CHANGE_ADVANCED);

                // The device dialog is shown only when hasMultipleDevices() allows it.
                if (dialog.hasMultipleDevices())
                    dialog.show();
            } catch (Exception ex)
            {
            }
        }
    };


    /**
     * Returns true as soon as any non-null box is checked and skips null slots. Example: calls
     * unchecked, locations checked and no internet row (slot 2 null) gives true, which enables OK.
     */
    private boolean checkTot(CheckedTextView[] chks)
    {
        for (CheckedTextView ctv : chks)
        {
            if (ctv != null)
                if (ctv.isChecked())
                    return true;
        }

        return false;
    }

    /**
     * Dialog for choosing which data to clear on the selected device: call history, locations and,
     * when available, internet history. After OK it asks for the PIN, turns the checks into 0/1
     * flags and passes them to applyResetOptions for a last confirmation.
     */
    public void pantBorrarDatos()
    {

        SettingsStore settings = SettingsStore.getInstance(this);
        // A final array lets the anonymous click handlers share slots that are filled after it is
        // created. Slot 2 stays null when the internet-history row is hidden, and checkTot skips
        // nulls.
        final CheckedTextView[] chks={null,null,null};
        final Dialog dialog2= new Dialog(this);
        try {
            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setCancelable(true);
        dialog2.setContentView(R.layout.dialogo_borrardatos);

        final Button btnOk = (Button) dialog2.findViewById(R.id.btnOk);

        final LinearLayout lay1 = (LinearLayout) dialog2.findViewById(R.id.lay1);
        final LinearLayout lay2 = (LinearLayout) dialog2.findViewById(R.id.lay2);
        final LinearLayout layBorr = (LinearLayout) dialog2.findViewById(R.id.layBorr);

        // The text set here, not the view id, decides what each row means. The reestablecerFabric
        // view carries call history, reestablecerPhoneKid carries locations and
        // reestablecerEscritorio carries internet history.
        final CheckedTextView ctvCalls = (CheckedTextView) dialog2.findViewById(R.id.reestablecerFabric);
        ctvCalls.setText(getString(R.string.borrarhistllam));
        final CheckedTextView chkCalls=ctvCalls;
        chks[0]=ctvCalls;
        // A CheckedTextView does not toggle itself on click. The handler flips the check, sets the
        // matching row background, then re-evaluates the OK button. The two other rows repeat this
        // pattern.
        ctvCalls.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (ctvCalls.isChecked())
                {
                    ctvCalls.setChecked(false);
                    lay1.setBackgroundResource(R.drawable.layerlist);
                }
                else
                {
                    ctvCalls.setChecked(true);
                    lay1.setBackgroundResource(R.drawable.layerlist_pressed);
                }

                btnOk.setEnabled(checkTot(chks));
            }
        });


        final CheckedTextView ctvLocations = (CheckedTextView) dialog2.findViewById(R.id.reestablecerPhoneKid);
        ctvLocations.setText(getString(R.string.borrargeoloc));
        final CheckedTextView chkLocations=ctvLocations;
        chks[1]=ctvLocations;

        ctvLocations.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (ctvLocations.isChecked())
                {
                    ctvLocations.setChecked(false);
                    lay2.setBackgroundResource(R.drawable.layerlist);
                }
                else
                {
                    ctvLocations.setChecked(true);
                    lay2.setBackgroundResource(R.drawable.layerlist_pressed);
                }

                btnOk.setEnabled(checkTot(chks));
            }
        });

        final CheckedTextView chkDest;
        final CheckedTextView ctvDest;

        // The internet-history row is offered only when isNavExists is true for the selected
        // device. Otherwise its layout is hidden and chkDest stays null, so hist stays 0 in the
        // PIN callback.
        if (settings.isNavExists(PhoneList.SELECTED))
        {
            ctvDest = (CheckedTextView) dialog2.findViewById(R.id.reestablecerEscritorio);
            ctvDest.setText(getString(R.string.borrarhistint));
            chkDest=ctvDest;
            chks[2]=ctvDest;
            ctvDest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (ctvDest.isChecked())
                    {
                        ctvDest.setChecked(false);
                        layBorr.setBackgroundResource(R.drawable.layerlist);
                    }
                    else
                    {
                        ctvDest.setChecked(true);
                        layBorr.setBackgroundResource(R.drawable.layerlist_pressed);
                    }

                    btnOk.setEnabled(checkTot(chks));
                }
            });

        }

        else
        {
            ctvDest=null;
            chkDest=null;
            layBorr.setVisibility(View.GONE);
        }


        ButtonSpans.applyOkSpans(this,btnOk);
        // Starts disabled. Each row handler then sets it from checkTot, so OK is enabled exactly
        // while at least one row is checked.
        btnOk.setEnabled(false);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The selection dialog closes before the PIN is asked; the PIN callback still
                // reads the check states through the captured views.
                dialog2.dismiss();


                PinDialog pin = new PinDialog(AdvancedChildActivity.this);
                pin.show(0,new ResultListener()
                        {
                            @Override
                            public void onComplete()
                            {
                                // Maps each checked row to 1. Example: calls and locations checked
                                // with no internet row gives hist 0, clearCalls 1 and
                                // clearLocations 1.
                                int hist = 0;
                                if (chkDest != null)
                                    if (chkDest.isChecked())
                                        hist = 1;
                                int clearCalls = 0;
                                if (chkCalls.isChecked())
                                    clearCalls = 1;
                                int clearLocations = 0;
                                if (chkLocations.isChecked())
                                    clearLocations = 1;

                                // If nothing is checked, only a toast with R.string.nadaselect
                                // appears. Otherwise applyResetOptions shows one more confirmation
                                // before any request is sent.
                                if ((hist == 0) && (clearCalls == 0) && (clearLocations == 0))
                                    Toast.makeText(AdvancedChildActivity.this,getString(R.string.nadaselect),Toast.LENGTH_SHORT).show();
                                else
                                    applyResetOptions(hist, clearCalls, clearLocations);
                            }

                            @Override
                            public void onResult(String pin)
                            {

                            }

                            @Override
                            public void onProgress()
                            {

                            }

                            @Override
                            public void onError()
                            {

                            }
                        }
                );


            }

        });


        // Cancel closes the dialog before any PIN or request.
        Button btnCancel = (Button) dialog2.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpansVariant(this,btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog2.dismiss();
            }
        });
        dialog2.show();
    }

    /**
     * Flow for code 8. op is true when the caller's PhoneList.moreThanOne() returned false, and it
     * decides whether the delete-user checkbox is offered. The steps are a confirm dialog, a
     * connectivity check, a warning dialog, then CloudCalls.unlinkDevice for the selected device
     * with an empty uid.
     */
    public void pantBorrarHist(final boolean op)
    {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView titu = (TextView) dialog.findViewById(R.id.txtTitulo);
        titu.setText(R.string.confirm);
        TextView msg = (TextView) dialog.findViewById(R.id.txtMsg);
        msg.setText(R.string.areyousurenorm);
        EditText aux = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        ButtonSpans.applyOkSpansVariant2(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first dialog closes before the connectivity check; when offline, nothing
                // more is shown here.
                dialog.dismiss();


                SyncUtils.runIfConnected(AdvancedChildActivity.this,new SyncCallback()
                {
                    @Override
                    public boolean onFailure()
                    {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        // strong warning
                        final Dialog warn = new Dialog(AdvancedChildActivity.this);
                        try
                        {
                            warn.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        }
                        catch (Exception e)
                        {
                            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));
                        }
                        warn.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        warn.setCancelable(true);
                        // Reuses the unlink layout so the warning can carry the same delete-user
                        // checkbox; its text is R.string.msgrestablecerfabric.
                        warn.setContentView(R.layout.dialogo_unlink);

                        TextView warnTitle = (TextView) warn.findViewById(R.id.txtConfirmTitle);
                        warnTitle.setText(R.string.aviso);

                        TextView warnMsg = (TextView) warn.findViewById(R.id.txtConfirmMessage);
                        warnMsg.setText(R.string.msgrestablecerfabric);

                        final TextView txtEliminarUsuario = (TextView) warn.findViewById(R.id.txtDeleteUser);
                        final CheckBox chkEliminarUsuario = (CheckBox) warn.findViewById(R.id.chDeleteUser);

                        // The checkbox and its label are visible only when op is true.
                        if (op)
                        {
                            txtEliminarUsuario.setVisibility(View.VISIBLE);
                            chkEliminarUsuario.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            txtEliminarUsuario.setVisibility(View.GONE);
                            chkEliminarUsuario.setVisibility(View.GONE);
                        }

                        Button okBtn = (Button) warn.findViewById(R.id.btnOk);
                        ButtonSpans.applyOkSpansVariant2(AdvancedChildActivity.this, okBtn);

                        okBtn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                warn.dismiss();

                                // op is checked again so a hidden checkbox cannot request
                                // deletion: when op is false, deleteUser is false whatever the box
                                // holds.
                                boolean deleteUser = op && chkEliminarUsuario.isChecked();
                                // Unlike UnlinkTask, this call passes true as the third argument,
                                // does not show progreso and does not mark an unlink as started in
                                // SettingsStore.
                                CloudCalls.unlinkDevice(AdvancedChildActivity.this, PhoneList.SELECTED,true, "", false, deleteUser, new CloudCalls.ResultCallback() {

                                    @Override
                                    public void onSuccess()
                                    {
                                        // With deletion, local data is cleared in this order:
                                        // image disk cache, chat database, then all settings, and
                                        // the screen closes. Without deletion, only the list is
                                        // reloaded.
                                        if (deleteUser)
                                        {

                                            ImageCache.clearDiskCache();
                                            // The database reset and the settings reset each have
                                            // their own try, so a failure in one still lets the
                                            // next step and finish() run.
                                            try
                                            {
                                                ChatDatabase db = ChatDatabase.getInstance(AdvancedChildActivity.this);
                                                db.reset();
                                            } catch (Exception ex)
                                            {

                                            }

                                            try
                                            {
                                                SettingsStore settings=SettingsStore.getInstance(AdvancedChildActivity.this);
                                                // clearAll runs before setPhoneKidStart, so the
                                                // start flag set next is not wiped.
                                                settings.clearAll();
                                                settings.setPhoneKidStart(true);
                                            }
                                            catch (Exception ex){}

                                            finish();

                                        }
                                        else
                                        {
                                            // Reloads parents and rows; refreshList shows and then
                                            // releases progreso itself.
                                            refreshList();

                                        }
                                    }


                                    // A failed unlink leaves the screen as it is; no wait dialog
                                    // was opened in this flow.
                                    @Override
                                    public void onFailure()
                                    {

                                    }
                                });
                            }
                        });

                        Button cancelBtn = (Button) warn.findViewById(R.id.btnCancel);
                        ButtonSpans.applyBackSpansVariant(AdvancedChildActivity.this, cancelBtn);
                        cancelBtn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                warn.dismiss();
                            }
                        });
                        warn.show();
                    }

                });
            }

        });
        // Cancel on the first confirmation closes it with no connectivity check and no request.
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpansVariant(this,btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Flow for code 11: connectivity check, then PIN, then pantDesv. The single-device flag is
     * computed after the PIN from a new PhoneList, so it matches the list at that moment.
     */
    private void unlinkDevice()
    {
        SyncUtils.runIfConnected(this,new SyncCallback()
        {
            @Override
            public boolean onFailure()
            {
                return false;
            }

            @Override
            public void onSuccess()
            {
                PinDialog pin = new PinDialog(AdvancedChildActivity.this);
                pin.show(0,new ResultListener()
                {
                    @Override
                    public void onComplete()
                    {
                        PhoneList phoneList = new PhoneList(AdvancedChildActivity.this);
                        boolean unicoAdmin = false;
                        if (!phoneList.moreThanOne())
                            unicoAdmin = true;
                        // unicoAdmin is true exactly when moreThanOne() is false; pantDesv uses it
                        // to offer the delete-user checkbox.
                        pantDesv(unicoAdmin);
                    }

                    @Override
                    public void onResult(String pin)
                    {

                    }

                    @Override
                    public void onProgress()
                    {

                    }

                    @Override
                    public void onError()
                    {

                    }
                });
            }
        });


    }


    /**
     * Unlink confirmation dialog. op controls whether the delete-user checkbox shows. OK goes to
     * UnlinkClickListener, which dismisses the dialog and runs UnlinkTask when online.
     * UnlinkTask's UnlinkCallback then calls refreshList, which releases progreso.
     */
    public void pantDesv(final boolean op)
    {

        try
        {
            final Dialog dialog = new Dialog(AdvancedChildActivity.this);
            try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
             catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_unlink);

            final TextView txtEliminarUsuario = (TextView) dialog.findViewById(R.id.txtDeleteUser);
            final CheckBox chkEliminarUsuario = (CheckBox) dialog.findViewById(R.id.chDeleteUser);

            if (op)
            {
                txtEliminarUsuario.setVisibility(View.VISIBLE);
                chkEliminarUsuario.setVisibility(View.VISIBLE);
            }
            else
            {
                txtEliminarUsuario.setVisibility(View.GONE);
                chkEliminarUsuario.setVisibility(View.GONE);
            }

            final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant2(this,btnOk);

            // UnlinkTask reads chkEliminarUsuario when it runs and counts it only when op is true.
            // This constructor passes an empty uid, which unlinks the current user.
            btnOk.setOnClickListener(new UnlinkClickListener(this,dialog, op, chkEliminarUsuario));

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpansVariant(this,btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } catch (Exception ex)
        {

        }
    }


    /**
     * Releases the wait dialog and removes the sync listener. The try absorbs the exception when
     * onCreate returned early and progreso or syncManager is null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            progreso.release(true);
            syncManager.removeListener(listener);
        } catch (Exception ex)
        {
        }

    }

    /**
     * mnuUpdate is forced visible. Selecting it calls refreshList, the same reload as
     * swipe-to-refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        MenuItem mnuNews = menu.findItem(R.id.mnuUpdate);
        mnuNews.setVisible(true);

        return true;
    }



    /**
     * Status callbacks from ChatSyncManager. It is added in onCreate and onResume and removed in
     * onPause and onDestroy.
     */
    StatusListener listener = new StatusListener()
    {
        @Override
        public void onResult(boolean status)
        {
            try
            {
                // Acts only when notificar exists and the screen is resumed: status false shows
                // the offline notice and true dismisses it. After onPause sets reanudado to false,
                // results are ignored.
                if(notificar!=null)
                    if(reanudado)
                {
                    if(!status)
                        notificar.show();
                    else
                        notificar.dismiss(true);
                }
            }catch (Exception ex){}
        }

        @Override
        public void onFailure()
        {
            try
            {
                // Only with a sync manager: polling is restarted, then this screen closes and its
                // task is removed.
                if (syncManager != null)
                {
                    syncManager.startPolling();
                    finishAndRemoveTask();

                }
            } catch (Exception ex)
            {
            }
        }

        @Override
        public void onCancelled()
        {
            try
            {
                // Refreshes the header, shows the next stored parent notification for the selected
                // device over this activity, then rebuilds the rows.
                refreshHeader();
                new ParentNotificationStore(AdvancedChildActivity.this,PhoneList.SELECTED).showNext(AdvancedChildActivity.this);
                loadOptions();
            } catch (Exception ex)
            {
            }
        }
    };

    @Override
     public boolean onOptionsItemSelected(MenuItem item)
    {


        int id = item.getItemId();
        // The update item triggers a reload, and every item, this one included, still reaches
        // super.onOptionsItemSelected.
        if (id == R.id.mnuUpdate)
        {
            refreshList();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){super.onPause(); try{
        // reanudado is cleared first, so onResult stops acting; then the listener is removed and
        // the offline notice dismissed. onResume reverses each step.
        reanudado=false;
        syncManager.removeListener(listener);

        notificar.dismiss(true);


    }
    catch (Exception ex){}}

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
        // Rows are rebuilt on each resume, so the values loadOptions reads from SettingsStore are
        // current after returning from lock settings or another screen.
        loadOptions();
        optionsList.setAdapter(adapter);
        syncManager.addListener(listener);
        }
        catch (Exception ex){}
        // A separate try, so a failure while rebuilding rows still sets reanudado and adjusts the
        // action bar.
        try
        {
            reanudado=true;
            ActionBarHelper.adjustActionBar(this);
            // Shows the offline notice at once when NetworkMonitor reports no network, without
            // waiting for a status result from the listener.
            if (!NetworkMonitor.isNetworkConnected(this))
                notificar.show();
        } catch (Exception ex)
        {
        }
    }
/**
 * Rename dialog for code 2. It is built only when PhoneList has an entry for the selected device
 * and is prefilled with the stored child name. Any exception while building it is swallowed, so no
 * dialog appears.
 */
public void pantRenombrar()
{
    try
    {
        final SettingsStore sett = SettingsStore.getInstance(AdvancedChildActivity.this);

        if (new PhoneList(this).getDevice(PhoneList.SELECTED) != null)
        {
            final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
            try {
            nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
            catch (Exception e){
                Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
            nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
            nuevoregistro.setCancelable(true);
            nuevoregistro.setContentView(R.layout.dialogo_username);

            TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
            titu.setVisibility(View.GONE);
            TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
            msg.setText(R.string.usernamehijonuevo);

            final EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
            try
            {
                aux.setText(sett.getChildName(PhoneList.SELECTED));
            } catch (Exception ex)
            {
                Log.d("AdvancedMainActivity",Log.getStackTraceString(ex));
            }

            final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant(this,btnOk);
            btnOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final String nombre = aux.getText().toString().trim();
                    // A name that is empty after trimming does nothing and leaves the dialog open.
                    if (nombre.matches("")) return;

                    // Connectivity is checked again at OK, separately from the check in
                    // onItemClick before the dialog opened.
                    SyncUtils.runIfConnected(AdvancedChildActivity.this,new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            progreso.show();

                            ChildProfileSync.setChildName(PhoneList.SELECTED, nombre, new SyncCallback()
                            {
                                @Override
                                public boolean onFailure()
                                {
                                    // On failure only the wait dialog closes; the rename dialog
                                    // stays open with the typed name for another try.
                                    progreso.release(true);
                                    return false;
                                }

                                @Override
                                public void onSuccess()
                                {
                                    // The dialog closes only after ChildProfileSync reports
                                    // success.
                                    progreso.release(true);
                                    nuevoregistro.dismiss();
                                }
                            });
                        }
                    });

                }
            });

            Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(this,btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    nuevoregistro.dismiss();
                }
            });
            nuevoregistro.show();

        }
    }
    catch (Exception ex){}
}
    /**
     * Dispatches on each option's action code, not on the row position, so the order loadOptions
     * adds entries in can change without breaking the dispatch.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        SettingsStore sett = SettingsStore.getInstance(AdvancedChildActivity.this);

        // Only clicks from optionsList are handled; any other adapter view is ignored.
        if(adapterView==optionsList)
        {
            // The adapter's row id is used directly as an index into arrayouptions, so that id
            // must equal the row's position in the list.
            long posic = adapterView.getItemIdAtPosition(position);

            int op = (int) posic;
            // loadOptions adds rows with codes 1, 12, 5 and 7. A code with no case below does
            // nothing.
            switch (arrayouptions.get(op).code)
            {
                case 1:
                    // Lock settings opens directly, with no connectivity or PIN check here.
                    startActivity(new Intent(AdvancedChildActivity.this, LockLayoutSettingsActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;

                case 2:
                    // Rename needs only connectivity, not a PIN.
                    SyncUtils.runIfConnected(this,new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            pantRenombrar();
                        }
                    });
                    break;

                case 4:

                    // Codes 4, 5 and 8 ask for the PIN once online, then open their confirmation
                    // flow from onComplete. The other PIN callbacks do nothing.
                    SyncUtils.runIfConnected(this,new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {

                            PinDialog pin = new PinDialog(AdvancedChildActivity.this);
                            pin.show(0,new ResultListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                    confirmarReinicio();
                                }

                                @Override
                                public void onResult(String pin)
                                {

                                }

                                @Override
                                public void onProgress()
                                {

                                }

                                @Override
                                public void onError()
                                {

                                }
                            });
                        }
                    });

                    break;

                case 5:

                    SyncUtils.runIfConnected(this,new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            PinDialog pin = new PinDialog(AdvancedChildActivity.this);
                            pin.show(0,new ResultListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                    // Opens the two-step reset confirmation in
                                    // pantRestaurarFabric.
                                    pantRestaurarFabric();
                                }

                                @Override
                                public void onResult(String pin)
                                {

                                }

                                @Override
                                public void onProgress()
                                {

                                }

                                @Override
                                public void onError()
                                {

                                }
                            });
                        }
                    });
                    break;



                case 7:

                            // Code 7 asks for no PIN here; pantBorrarDatos asks for it after the
                            // rows are chosen.
                            SyncUtils.runIfConnected(this,new SyncCallback()
                            {
                                @Override
                                public boolean onFailure()
                                {
                                    return false;
                                }

                                @Override
                                public void onSuccess()
                                {
                                    showDeleteDataDialogShortcut();
                                }
                            });
                    break;

                case 8:
                    SyncUtils.runIfConnected(this,new SyncCallback()
                    {
                        @Override
                        public boolean onFailure()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            PinDialog pin = new PinDialog(AdvancedChildActivity.this);
                            pin.show(0,new ResultListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                    // The single-device flag is computed the same way as in
                                    // unlinkDevice and decides whether pantBorrarHist offers user
                                    // deletion.
                                    PhoneList phoneList = new PhoneList(AdvancedChildActivity.this);
                                    boolean unicoAdmin = false;
                                    if (!phoneList.moreThanOne())
                                        unicoAdmin = true;
                                    pantBorrarHist(unicoAdmin);
                                }

                                @Override
                                public void onResult(String pin)
                                {

                                }

                                @Override
                                public void onProgress()
                                {

                                }

                                @Override
                                public void onError()
                                {

                                }
                            });
                        }
                    });

                    break;

                case 10:
                    // Opens OtherParentActivity with no connectivity check.
                    abrirPadres();
                    break;

                case 11:
                  // unlinkDevice runs its own connectivity and PIN checks.
                  unlinkDevice();
                    break;

                case 12:
                    // Opens ActivitySOS with no connectivity check; unlike case 1, this adds no
                    // overridePendingTransition.
                    startActivity(new Intent(this, ActivitySOS.class));
                    break;

            }

        }
    }

    /**
     * Rebuilds the options from the current parent's entry for the selected device. The
     * lock-settings entry appears when canAllow(me.admin, ROL_CHANGE_ADVANCED) passes. The SOS, factory-reset
     * and delete-history entries appear only when me.admin is 1. They are added in that order.
     */
    public void loadOptions()
    {
        try
        {
            SettingsStore pref = SettingsStore.getInstance(this);

            ParentList parentList = new ParentList(this, PhoneList.SELECTED);
            // If getParent returns null, reading me.admin throws before the clear below. The
            // previous rows then stay and the exception is only logged.
            ParentData me = parentList.getParent();

            boolean uniadmin=false;
            if(me.admin==ParentList.ROL_ADMIN)
                uniadmin=true;

            // Cleared before refilling, so repeated calls from onCreate, onResume, onCancelled and
            // refreshList do not duplicate rows.
            arrayouptions.clear();

            // Example: an admin value that passes canAllow but differs from ROL_ADMIN gets only
            // the lock-settings row. ROL_ADMIN gets SOS, factory reset and delete history, plus
            // lock settings when canAllow also passes.
            if(ParentList.canAllow(me.admin, ParentList.ROL_CHANGE_ADVANCED))
            {
                String s = getString(R.string.ajustesbloqueo);
                // The trailing numbers 1, 12, 5 and 7 are the codes onItemClick switches on for
                // these rows.
                AdvancedOptions item = new AdvancedOptions(s, R.drawable.ic_phonelink_lock_black_24dp, pref.getSettingsAdvCheck(), 1);
                arrayouptions.add(item);
            }
            if(uniadmin)
            {
                String s = getString(R.string.sos);
                AdvancedOptions item = new AdvancedOptions(s, R.drawable.ic_report_black_24dp, SettingsStore.getInstance(this).getSosCheck(), 12);
                arrayouptions.add(item);
            }


            if(uniadmin)
            {
                String s = getString(R.string.restablecerfabric);
                AdvancedOptions item = new AdvancedOptions(s, R.drawable.baseline_settings_backup_restore_black_24, 2, 5);
                arrayouptions.add(item);
            }


            if (uniadmin)
            {
                String s = getString(R.string.borrarhist);
                AdvancedOptions item = new AdvancedOptions(s, R.drawable.baseline_restore_black_24, 2, 7);
                arrayouptions.add(item);
            }


            // A new adapter is made over the same list each time, and the click listener is
            // attached again with it.
            adapter = new OptionsAdapter(this, arrayouptions);
            optionsList.setAdapter(adapter);
            optionsList.setOnItemClickListener(this);
        } catch (Exception ex)
        {
            Log.d("AdvancedMainActivity",Log.getStackTraceString(ex));
        }
    }

    /**
     * Reached from code 4 after the PIN. A ConfirmDialog with R.string.areyousure decides, through
     * its callback, whether ChildProfileSync.setDataUsage is sent for the selected device with
     * value 1 and no callback, so no result reaches this screen.
     */
    public void confirmarReinicio()
    {
        try {
            ConfirmDialog dialogConfirm = new ConfirmDialog(this);
            dialogConfirm.show(getResources().getString(R.string.areyousure), new ActionCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                    SyncUtils.runIfConnected(AdvancedChildActivity.this, new SyncCallback() {
                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            ChildProfileSync.setDataUsage(PhoneList.SELECTED, 1, null);
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onWaitDialogBackPressed()
    {
        // Closes the screen through the overridden finish, with the slide-back animation.
        finish();
    }

    /**
     * Two-step confirmation for code 5: a generic confirm, then a warning with
     * R.string.msgrestablecerfabric. Only the second OK sends a request.
     */
    public void pantRestaurarFabric()
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
         }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);
        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.confirm);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.areyousurenorm);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkSpansVariant2(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();


                // From here on, nuevoregistro, titu, msg, aux and btnOk shadow the outer ones and
                // refer to the second dialog.
                final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
                try {
                nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    }
                catch (Exception e){
                    Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
                nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
                nuevoregistro.setCancelable(true);
                nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

                TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
                titu.setText(R.string.aviso);
                TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
                msg.setText(R.string.msgrestablecerfabric);
                EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
                aux.setVisibility(View.GONE);
                final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
                ButtonSpans.applyOkPressedSpans(AdvancedChildActivity.this,btnOk);
                btnOk.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        nuevoregistro.dismiss();
                        SyncUtils.runIfConnected(AdvancedChildActivity.this, new SyncCallback() {
                            @Override
                            public boolean onFailure() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // Sends setWifiRestricted for the selected device. On success,
                                // finishAffinity closes this activity and those below it in the
                                // task with the same affinity; on failure the screen stays open.
                                ChildProfileSync.setWifiRestricted(PhoneList.SELECTED, new SyncCallback() {
                                    @Override
                                    public boolean onFailure() {
                                        return false;
                                    }

                                    @Override
                                    public void onSuccess() {
                                        finishAffinity();
                                    }
                                });
                            }
                        });

                    }
                });
                // Cancel on the warning closes it; the first dialog was already dismissed, so the
                // flow ends.
                Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
                ButtonSpans.applyBackSpansVariant(AdvancedChildActivity.this,btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        nuevoregistro.dismiss();
                    }
                });
                nuevoregistro.show();
            }
        });
        // Cancel on the first confirm closes it before the warning appears.
        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpans(this,btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });
        nuevoregistro.show();
    }

    @Override
    public void onRefresh()
    {
        try
        {
            // Swipe-to-refresh reload; each branch of refreshList stops the spinner.
            refreshList();

        }
        catch (Exception ex){}
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every close path uses this override, so leaving plays the slide-from-left pair: up
        // navigation, back, a failed reload, the wait dialog's back and a status-listener close.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Information dialogs follow this pattern: the public void(View) form Android needs for an
     * android:onClick handler, the shared layout with its text field and cancel button hidden, and
     * an OK that only dismisses. This one shows R.string.borrarhistint with
     * R.string.msgborrarhistint.
     */
    public void info1(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));
        }
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.borrarhistint);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgborrarhistint);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.borrarconfhijo with R.string.msgconfhijo; OK only closes it.
     */
    public void info11(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.borrarconfhijo);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgconfhijo);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.borrarconfpadre with R.string.msgconfpadre; no request is sent.
     */
    public void info10(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.borrarconfpadre);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgconfpadre);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.borrarhistllam with R.string.msgborrarhistllam; OK only closes it.
     */
    public void info2(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.borrarhistllam);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgborrarhistllam);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });


        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.borrargeoloc with R.string.msgborrargeoloc; OK only closes it.
     */
    public void info3(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.borrargeoloc);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgborrargeoloc);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });


        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.restablecerdesktop with R.string.msgrestablecerdesktop; OK only
     * closes it.
     */
    public void info4(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.restablecerdesktop);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgrestablecerdesktop);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }


    /**
     * Info dialog for R.string.restablecerfabric with R.string.msgrestablecerfabric. It only
     * informs; the reset itself runs from pantRestaurarFabric.
     */
    public void info5(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.restablecerfabric);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgrestablecerfabric);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }

    /**
     * Info dialog for R.string.restablecerphonekid with R.string.msgrestablecerphonekid; OK only
     * closes it.
     */
    public void info6(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.restablecerphonekid);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgrestablecerphonekid);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }


    /**
     * Info dialog for R.string.liberarborr with R.string.msgliberar; OK only closes it.
     */
    public void info7(View view)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
        nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);

        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.liberarborr);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.msgliberar);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkPressedSpans(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });

        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        nuevoregistro.show();
    }


    @Override
    public boolean onSupportNavigateUp()
    {
        // The up arrow closes this screen with the slide-back animation.
        finish();
        return true;
    }



    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The explicit finish applies this class's exit animation after the default back handling.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getInstanceOrRedirect may return null. notificar is created before that check so onPause
        // and listener.onResult can still use it.
        syncManager =  ChatSyncManager.getInstanceOrRedirect(this);
        notificar=new WaitDialog2(AdvancedChildActivity.this, this);
        if (syncManager ==null) return;

        try
        {
            SettingsStore.getInstance(this);

            // The listener is added before the views exist. Its onCancelled uses statusView and
            // optionsList, and its try absorbs calls made before they are set.
            syncManager.addListener(listener);

            setContentView(R.layout.activity_ajustes_avanzados);

            // Created after setContentView; refreshList, pantRenombrar and the unlink flow show
            // and release it.
            progreso =new WaitDialog(this,AdvancedChildActivity.this);

            // The top bar must exist before refreshHeader, which writes into the statusView
            // returned here.
            statusView = ActionBarHelper.setupTopBar(null, this, this.getString(R.string.advancedsettingschild), accionesBanner);
            refreshHeader();

            optionsList = (ListView) findViewById(R.id.listaAjusAvan);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

            swipeRefresh.setOnRefreshListener(this);


            // Created before loadOptions, which clears and refills it.
            arrayouptions = new ArrayList<AdvancedOptions>();
            loadOptions();

        } catch (Exception ex)
        {
        }


    }

    /**
     * Entry point for code 7 after the connectivity check; it opens the same dialog as
     * pantBorrarDatos.
     */
    public void showDeleteDataDialogShortcut()
    {
        pantBorrarDatos();
    }

    /**
     * Final confirmation before clearing data on the selected device. Each flag is 0 or 1, and
     * pantBorrarDatos calls this only when at least one is 1. Cancel closes the dialog without
     * sending anything.
     */
    public void applyResetOptions(final int hist, final int clearCalls, final int clearLocations)
    {
        final Dialog nuevoregistro = new Dialog(AdvancedChildActivity.this);
        try {
            nuevoregistro.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        catch (Exception e){
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));}
        nuevoregistro.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nuevoregistro.setCancelable(true);
        nuevoregistro.setContentView(R.layout.dialogo_nuevoregistro);
        TextView titu = (TextView) nuevoregistro.findViewById(R.id.txtTitulo);
        titu.setText(R.string.confirm);
        TextView msg = (TextView) nuevoregistro.findViewById(R.id.txtMsg);
        msg.setText(R.string.areyousurenorm);
        EditText aux = (EditText) nuevoregistro.findViewById(R.id.nuevoRegistro);
        aux.setVisibility(View.GONE);
        final Button btnOk = (Button) nuevoregistro.findViewById(R.id.btnOk);
        ButtonSpans.applyOkSpansVariant2(this,btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog closes only once online and after the requests are sent; when offline
                // it stays open.
                SyncUtils.runIfConnected(AdvancedChildActivity.this,new SyncCallback()
                {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        // clearCalls comes from the first box (call history), hist from the
                        // internet-history box and clearLocations from the location box. Each
                        // request is independent, so hist=1, clearCalls=0, clearLocations=1 clears
                        // the filter history and the locations and leaves the call log alone.
                        if(clearCalls==1)
                            CallLogSync.clearData(PhoneList.SELECTED);
                        if(hist==1)
                            FilterHistorySync.clearHistory(PhoneList.SELECTED);
                        if(clearLocations==1)
                            LocationSync.clearLocations(PhoneList.SELECTED);

                        nuevoregistro.dismiss();
                    }
                });

            }
        });
        // Cancel closes the confirmation, and none of the chosen data is cleared.
        Button btnCancel = (Button) nuevoregistro.findViewById(R.id.btnCancel);
        ButtonSpans.applyBackSpans(this,btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nuevoregistro.dismiss();
            }
        });


        nuevoregistro.show();
    }

}
