/*
 * Lets a parent pick one activity tile or device action for the selected child phone and sends it
 * as a timed window to that phone. onCreate builds the screen and registers three sync services
 * once the connection check passes. Tile taps go through onItemClick, then handleItemChoice, then
 * showDurationDialog, and end in applyRestriction or syncCurrentWindow, which send UTC start and
 * end stamps through ScheduleSync. Each sync callback and the refresh task posted on resume lead
 * to onDataChanged. That method rebuilds both grids from the stored selection and end time, or
 * from the planner when a planned hour is in force, and runs the on-screen countdown. The two item
 * lists, the timer and the planner are shared by all these paths.
 */
package com.pelrelio.parent.listentome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.DataSync;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.ScheduleSync;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the sync listener for its own registrations, the click handler for both grids and the
 * back handler for the wait dialog it creates, so the one instance is passed wherever a listener
 * is needed.
 */
public class ListentomeActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, OnBackPressedListener{

    /**
     * Grid of the two device actions; onItemClick compares the clicked parent against this field
     * to tell the groups apart.
     */
    private GridView actionsGrid;
    /**
     * Grid of the ten activity tiles, backed by optionItems.
     */
    private GridView optionsGrid;
    /**
     * Activity tiles in the fixed order built by populateItems; handleItemChoice and
     * showDurationDialog rely on list positions, so reordering here changes which store flag and
     * image each tap sets.
     */
    private ArrayList<Elementos> optionItems;
    /**
     * Two device actions, power off at position 0 and restart at position 1; showDurationDialog
     * checks both positions directly.
     */
    private ArrayList<Elementos> actionItems;

    /**
     * Holds the weekly planner for the selected phone; onDataChanged reloads it on every call
     * before asking whether the current day and hour are planned.
     */
    private PlannerGrid plannerScheduler;
    private LinearLayout notificationLayout;
    private TextView statusView;
    /**
     * Shows the remaining time text written by the countdown's onTick.
     */
    private TextView countdownView;
    private TextView titleView;

    private ListenToMeIconAdapter optionAdapter;
    private ListenToMeIconAdapter actionAdapter;

    /**
     * The one running countdown; it is cancelled before a new one starts so two timers never write
     * to countdownView at once, and onPause sets it back to null.
     */
    private CountDownTimer countDownTimer=null;

    /**
     * Wait dialog shown while sync data loads; onSyncFinished, onSyncCancelled and the end of
     * onDataChanged release it.
     */
    private WaitDialog progressController=null;
    /**
     * Created during construction on the UI thread, so posted tasks such as refreshTask run on
     * that thread's looper.
     */
    private Handler handler = new Handler();



    /**
     * Shared sync session; when getInstance gives null, onCreate builds no layout and the activity
     * stays empty.
     */
    private ChatSyncManager syncSession =null;

    private MenuItem saveMenuItem;
    private MenuItem loadMenuItem;
    private MenuItem timeMenuItem;
    private Drawable saveIcon;
    /**
     * Dialog shown while the network or session is down; statusListener and onResume show it,
     * onPause dismisses it.
     */
    private WaitDialog2 statusWatcher=null;
    /**
     * True only between onResume and onPause, so statusListener does not show the dialog for a
     * paused activity.
     */
    private boolean resumed=false;

    /**
     * Returns the current local weekday as 0 for Monday through 6 for Sunday, the indexing the
     * planner check in onDataChanged uses.
     */
    public static int getWeekdayIndex()
    {
        Calendar c = Calendar.getInstance();
        int day=c.get(Calendar.DAY_OF_WEEK);
        day-=2; // Map DAY_OF_WEEK (Sun=1..Sat=7) to 0..6 starting on Monday
        // Sunday is the only day below zero after the shift (1 - 2 = -1), so it wraps to 6;
        // Saturday gives 7 - 2 = 5.
        if(day<0)
            day=6;
        return day;
    }

    /**
     * Local hour from 0 to 23, used with getWeekdayIndex to look up the planner cell.
     */
    public static int getCurrentHour()
    {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Asks for a duration or a confirmation and then calls applyRestriction. position indexes
     * optionItems and mode is the item id passed on as the schedule mode. A selected device action
     * gets a confirm dialog; any other choice gets a list of durations. Cancelling either dialog
     * calls onDataChanged, which rebuilds the grids from stored state and so undoes the tap.
     */
    private void showDurationDialog( int position, final int mode)
    {
        try {
            // A status of 10 on either device action means onItemClick has just selected it, so a
            // confirmation is asked for instead of a duration.
            if ((actionItems.get(0).getStatus() == 10) || (actionItems.get(1).getStatus() == 10))
            {
                final Dialog confirmDialog = new Dialog(this);
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setCancelable(false);
                confirmDialog.setContentView(R.layout.dialogo_nuevoregistro);

                TextView txtTitle=((TextView)confirmDialog.findViewById(R.id.txtTitulo));
                TextView txtMsg=((TextView)confirmDialog.findViewById(R.id.txtMsg));
                // The title names whichever of the two actions is selected, checking power off
                // first.
                if (actionItems.get(0).getStatus() == 10)
                    txtTitle.setText(actionItems.get(0).getText());
                else
                    txtTitle.setText(actionItems.get(1).getText());
                txtTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txtMsg.setText(R.string.listenwarning);
                // Set button listeners
                ((EditText)confirmDialog.findViewById(R.id.nuevoRegistro)).setVisibility(View.GONE);
                Button btnOK = (Button) confirmDialog.findViewById(R.id.btnOk);
                ButtonSpans.applyOkSpansVariant2(this, btnOK);

                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Mode 1 makes applyRestriction end the window 60 seconds after now
                            // rather than after a number of minutes, so duration 0 is ignored
                            // here.
                            applyRestriction(1, 0, mode);
                            confirmDialog.dismiss();
                        }catch(Exception ignored) {}
                    }
                });

                Button btnCancel = (Button) confirmDialog.findViewById(R.id.btnCancel);
                ButtonSpans.applyBackSpansVariant(this,btnCancel);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            confirmDialog.dismiss();
                            // Rebuilding from stored state clears the tile the user tapped, since
                            // nothing new was sent.
                            onDataChanged();
                        }catch(Exception ignored) {}
                    }
                });

                confirmDialog.show();
            }
            else
            {
                final boolean hasButtons;
                // Duration list for an activity tile; the choice is applied through
                // applyRestriction with mode 0.
                final Dialog dialog = new Dialog(ListentomeActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_escuchame);

                TextView txtTitle;
                final Button btnOk;
                final Button btnCancel;
                ImageView img;




                txtTitle=(TextView)dialog.findViewById(R.id.txtListenTitle);
                img=(ImageView) dialog.findViewById(R.id.imgListenPreview);
                btnOk = (Button) dialog.findViewById(R.id.btnOk);
                ButtonSpans.applyOkPressedSpans(this, btnOk);

                btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                ButtonSpans.applyBackSpans(this, btnCancel);
                if (btnCancel!=null){
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                            onDataChanged();
                        } });
                }

                // With both buttons the choice is confirmed with OK; otherwise a tap applies it directly
                hasButtons = (btnOk != null) && (btnCancel != null);
                // With OK and Cancel present the dialog can only be closed through them; without
                // them a back press cancels it and the cancel listener set after show restores the
                // grid.
                dialog.setCancelable(!hasButtons);
                // Title and preview come from the tapped tile, so position must be an optionItems
                // index.
                Elementos item = optionItems.get(position);

                if (txtTitle!=null)
                    txtTitle.setText(item.getText());
                if (img!=null)
                    img.setImageResource(item.getImage());

                // Add some options
                TextView txtInstruction =(TextView) dialog.findViewById(R.id.txtSelectDuration);
                txtInstruction.setVisibility(View.VISIBLE);

                final ArrayList<Elementos> durations = new ArrayList<Elementos>();
                // Rows start unselected (9) when a pick must be confirmed with OK; with no buttons
                // every row starts at 10.
                int defstatus=10;
                if (hasButtons)
                    defstatus=9;
                // Exactly one row is added per entry in DurationOptions.timeoutLevels, in the same
                // order. The row index chosen later is used to look up the minutes, so the two
                // must stay aligned.
                for (int minutes:DurationOptions.timeoutLevels)
                {
                    // Labels follow the minute value: 30 gives "30 min", Integer.MAX_VALUE gives
                    // the no-limit text, and the other values are shown in whole hours.
                    if (minutes<60)
                    {
                        String text=String.format("%d %s", minutes,getString(R.string.min));
                        durations.add(new Elementos(text, 0, defstatus));
                        continue;
                    }
                    if (minutes==Integer.MAX_VALUE)
                    {
                        String text = getString(R.string.notimelimit);
                        durations.add(new Elementos(text, 0, defstatus));
                        continue;
                    }
                    // Integer division puts every value from 60 to 119 on the singular "1 hour"
                    // label.
                    if (minutes/60 ==1)
                    {
                        String hora = getString(R.string.hour);
                        String text=String.format("1 %s", hora);
                        durations.add(new Elementos(text, 0, defstatus));
                        continue;
                    }
                    // Example: 120 minutes gives hours = 2 and the label "2 hours".
                    int hours=minutes/60;
                    String horas = getString(R.string.hours);
                    String text=String.format("%d %s", hours, horas);
                    durations.add(new Elementos(text, 0, defstatus));
                }
                // The adapter receives hasButtons so it can draw rows for the two selection
                // styles.
                ListenToMeCheckAdapter customAdapter = new ListenToMeCheckAdapter(ListentomeActivity.this, durations, hasButtons);
                ListView listView = (ListView) dialog.findViewById(R.id.listaOpc);
                listView.setAdapter(customAdapter);

                if (btnOk!=null)
                {
                    // OK stays disabled until a row is tapped, so the loop below always finds a
                    // row marked 10.
                    btnOk.setEnabled(false);

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only one row can hold 10, since each row tap resets all the others
                            // to 9; the first match is applied and the loop stops.
                            for (int index=0; index<durations.size(); index++)
                            {
                                if (durations.get(index).getStatus()==10)
                                {
                                    dialog.dismiss();
                                    // Row index maps back to minutes through the same array that
                                    // built the labels.
                                    int duration= DurationOptions.timeoutLevels[index];
                                    applyRestriction(0,duration, mode);
                                    break;
                                }
                            }
                        }
                    });
                }


                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (hasButtons) {
                                for (int index = 0; index < durations.size(); index++) {
                                    // Marks the tapped row 10 and every other row 9, so a later OK
                                    // press sees exactly one choice.
                                    durations.get(index).setStatus((index == position) ? 10 : 9);
                                }
                                customAdapter.notifyDataSetChanged();
                                btnOk.setEnabled(true);

                            } else {
                                dialog.dismiss();
                                // Without buttons a single tap both closes the dialog and sends
                                // the schedule.
                                int duration = DurationOptions.timeoutLevels[position];
                                applyRestriction(0, duration, mode);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });

                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Registered after show; it fires on back press or outside touch and rebuilds the
                // grids as Cancel does.
                dialog.setOnCancelListener(new Dialog.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDataChanged();
                    }
                });
            }
        }
        catch(Exception ignored) {}
    }
    /**
     * Writes the selected phone's child name and connection state into the top bar title; failures
     * leave the title as it was.
     */
    private void refreshTitleView(){
        try{

            SettingsStore conf=SettingsStore.getInstance(this);
            String nombre = conf.getChildName(PhoneList.SELECTED);
            boolean connected= conf.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, titleView, nombre, connected);
        }catch(Exception ignored) {}

    }
    /**
     * Sets every tile's active flag to fromAdapter and turns any selected entry (10) back to 9,
     * deactivating its view as well. onDataChanged passes false during planned hours and true
     * while a window is still running.
     */
    private void resetSelection(boolean fromAdapter)
    {
        for (int i = 0; i < optionItems.size(); i++)
        {
            optionItems.get(i).setActive(fromAdapter);
            if (optionItems.get(i).getStatus() == 10)
            {
                optionItems.get(i).setStatus(9);
                try {
                    // getItemView may return null or a newly built view; a null leads to an
                    // exception that is caught, so the item status still changes.
                    View view = getItemView(i, optionsGrid);
                    view.setActivated(false);
                } catch (Exception ignored) {}
            }
        }
        for (int i = 0; i < actionItems.size(); i++)
        {
            actionItems.get(i).setActive(fromAdapter);
            if (actionItems.get(i).getStatus() == 10)
            {
                actionItems.get(i).setStatus(9);
                try {
                    View view = getItemView(i, actionsGrid);
                    view.setActivated(false);
                } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Reacts to a tap after onItemClick has toggled the tile. A status of 9 means the tap cleared
     * the tile, so syncCurrentWindow sends a window of the stored listen length with mode 0.
     * Otherwise the tile's image is set, a per-activity flag is stored and the duration dialog
     * opens. group 0 is the activity grid and group 1 the action grid; mode is the tapped item's
     * id.
     */
    public void handleItemChoice(int position,int mode,int group)
    {
        try {
            if (group == 0)
            {
                if (position == 0) {
                    // Position 0 is the only tile that also swaps its image when it is cleared.
                    if (optionItems.get(position).getStatus() == 9) {
                        optionItems.get(position).setImage(R.drawable.acenar2);
                        syncCurrentWindow();
                    }
                    else {
                        optionItems.get(position).setImage(R.drawable.acenar);
                        // Each activity tile sets its own store flag to 1 before the dialog, so
                        // the flag is set even if the dialog is later cancelled.
                        SettingsStore.getInstance(getApplicationContext()).setAcenar(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 1) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.adormir);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setSleep(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 2) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.aestudiar);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setStudy(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 3) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.lavardientes);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setTeeth(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 4) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        // Position 4 opens the dialog without setting any store flag.
                        optionItems.get(position).setImage(R.drawable.vamonos);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 5) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.aducharse);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setBath(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 6) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.hablar);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setTalk(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 7) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.deporte);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setPlay(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 8) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.prayer);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setPause(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 9) {
                    if (optionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        optionItems.get(position).setImage(R.drawable.contestame);
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setContestame(1);
                        showDurationDialog(position, mode);
                    }
                }
            }else {
                // Device actions set the turn-off or restart flag; showDurationDialog then sees
                // the action's status of 10 and asks for confirmation.
                if (position == 0) {
                    if (actionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setTurnOff(1);
                        showDurationDialog(position, mode);
                    }
                }
                if (position == 1) {
                    if (actionItems.get(position).getStatus() == 9)
                        syncCurrentWindow();
                    else {
                        SettingsStore conf = SettingsStore.getInstance(getApplicationContext());
                        conf.setRestart(1);
                        showDurationDialog(position, mode);
                    }
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Rebuilds both lists and rebinds both grids, marking the entry whose id equals defaultItem as
     * selected. Returns that entry's 1-based place (1 to 10 for tiles, 11 or 12 for actions) or 0
     * when no id matches. The selected entry gets its first drawable, the others their alternate
     * drawable.
     */
    public int populateItems(int defaultItem, boolean active)
    {
        int result=0;
        // Tiles take 10 only when active is true; otherwise even the matching tile keeps 9 while
        // still changing drawable and return value.
        int def=9;
        if (active)
            def=10;
        try {
            SettingsStore.getInstance(getApplicationContext());
            optionItems.clear();
            actionItems.clear();
            // Example: defaultItem 4 makes the second tile selected and returns 2; defaultItem -1
            // matches nothing and returns 0.
            if (defaultItem == 3) {
                optionItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar, def,3));
                result=1;
            } else
                optionItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar2, 9,3));
            if (defaultItem == 4) {
                optionItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir, def,4));
                result=2;
            }
            else
                optionItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir2, 9,4));
            if (defaultItem == 5) {
                optionItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar, def,5));
                result=3;
            }
            else
                optionItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar2, 9,5));
            if (defaultItem == 6){
                optionItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes, def,6));
                result=4;
            }
            else
                optionItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes2, 9,6));
            if (defaultItem == 7){
                optionItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos, def,7));
                result=5;
            }
            else
                optionItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos2, 9,7));
            if (defaultItem == 8){
                optionItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse, def,8));
                result=6;
            }
            else
                optionItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse2, 9,8));
            if (defaultItem == 9){
                optionItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar, def,9));
                result=7;
            }
            else
                optionItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar2, 9,9));
            if (defaultItem == 10){
                optionItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte, def,10));
                result=8;
            }
            else
                optionItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte2, 9,10));
            // Ids do not follow list order: id 2 sits at position 8 and id 1 at position 9, so the
            // return value, not the id, gives the list position.
            if (defaultItem == 2){
                optionItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer, def,2));
                result=9;
            }
            else
                optionItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer2, 9,2));
            if (defaultItem == 1){
                optionItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame, def,1));
                result=10;
            }
            else
                optionItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame2, 9,1));
            // A new adapter is made on each call, replacing the one onDataChanged later notifies.
            optionAdapter = new ListenToMeIconAdapter(this, optionItems);
            optionsGrid.setOnItemClickListener(this);
            optionsGrid.setAdapter(optionAdapter);

            // Device actions take 10 when matched whether or not active is true.
            if (defaultItem == 11) {
                actionItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 10,11));
                result=11;
            }
            else
                actionItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 9,11));
            if (defaultItem == 12){
                actionItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 10,12));
                result=12;
            }
            else
                actionItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 9,12));
            actionAdapter = new ListenToMeIconAdapter(this, actionItems);
            actionsGrid.setOnItemClickListener(this);
            actionsGrid.setAdapter(actionAdapter);
        }
        catch (Exception ignored) {
            // On any failure the caller sees 0, which onDataChanged treats as no selection and
            // hides the countdown.
            return 0;
        }
        return result;
    }
    /**
     * Sends a window starting now and lasting the stored listen time in minutes, with mode 0, for
     * the selected phone; nothing is sent when runIfConnected does not reach onSuccess.
     */
    public void syncCurrentWindow()
    {
        try {
            SyncUtils.runIfConnected(ListentomeActivity.this, new SyncCallback() {
                @Override
                public boolean onFailure() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    Calendar now = Calendar.getInstance();
                    // Local time as yyyyMMddHHmmss; the month is one-based here, while Calendar
                    // counts months from 0.
                    String curDateTime = String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    // Adding the listen time to the same Calendar moves the end past midnight or
                    // month ends as needed.
                    int listen_time = SettingsStore.getInstance(getApplicationContext()).getListenTime();
                    now.add(Calendar.MINUTE, listen_time);
                    String endDateTime = String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    // format reads the stamps in the device time zone; inputFormat writes them
                    // back after being switched to UTC.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date d1 = new Date();
                    Date d2 = new Date();
                    try {
                        d1 = format.parse(curDateTime);
                        d2 = format.parse(endDateTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Example: 14:30:00 local in a zone two hours ahead of UTC is sent as
                    // 12:30:00.
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String utcStart = inputFormat.format(d1);
                    String utcEnd = inputFormat.format(d2);
                    ScheduleSync.sendSchedule(PhoneList.SELECTED, utcStart, utcEnd, 0);
                }
            });
        }
        catch (Exception ignored) {}
    }
    /**
     * Sends a window from now to now plus duration minutes when mode is 0, or to now plus 60
     * seconds for any other mode. originalMode, the tapped item's id, goes to ScheduleSync as the
     * schedule mode. Both stamps are converted to UTC as in syncCurrentWindow.
     */
    public void applyRestriction(final int mode, final int duration, final int originalMode)
    {
        try {
            SyncUtils.runIfConnected(ListentomeActivity.this, new SyncCallback() {
                @Override
                public boolean onFailure() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    Calendar now = Calendar.getInstance();
                    String timeBegin = String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    if (mode == 0)
                        now.add(Calendar.MINUTE, duration);
                    else
                        now.add(Calendar.SECOND, 60);
                    String timeEnd = String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date d1 = new Date();
                    Date d2 = new Date();
                    try {
                        d1 = format.parse(timeBegin);
                        d2 = format.parse(timeEnd);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String utcStart = inputFormat.format(d1);
                    String utcEnd = inputFormat.format(d2);
                    // The mode sent is the item id; mode only chose how the end time was computed.
                    ScheduleSync.sendSchedule(PhoneList.SELECTED, utcStart, utcEnd, originalMode);
                }
            });
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onWaitDialogBackPressed() {
        // Back pressed on the wait dialog closes the whole screen.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the closing slide replaces the default transition on every
        // exit path through finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    public boolean onSupportNavigateUp() {
        getSaveMenuItem().isEnabled();
        finish();
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSaveMenuItem().isEnabled();
        finish();
    }



    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public MenuItem getLoadMenuItem() {
        return loadMenuItem;
    }
    public MenuItem getTimeMenuItem() {
        return timeMenuItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Both dialogs take this activity as owner and back listener before the session check.
        syncSession = ChatSyncManager.getInstance(this);
        statusWatcher =new WaitDialog2(this,this);

        if(syncSession!=null) { // Si no se pudo iniciar termina aquí
            try {
                setContentView(R.layout.activity_hazme_caso);
                findViewById(R.id.baseLayout);

                // Created before setupTopBar so the connection callback below can show it.
                progressController = new WaitDialog(this,this);
                titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.listentome), helpListener);
                refreshTitleView();

            }
            catch (Exception e){
                Log.d("ListentomeActivity",Log.getStackTraceString(e));
            }

            // Kept so the save menu item can get its icon back after being hidden.
            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

            notificationLayout=(LinearLayout) findViewById(R.id.layNotification);
            statusView=(TextView) findViewById(R.id.leftNotification);
            countdownView=(TextView) findViewById(R.id.rightNotification);
            optionsGrid = (GridView) findViewById(R.id.listaOpc);
            actionsGrid = (GridView) findViewById(R.id.listaAcc);

            optionItems = new ArrayList<Elementos>();
            actionItems = new ArrayList<Elementos>();

            // Built for the selected phone; statusListener.onCancelled rebuilds it when the
            // session is cancelled.
            plannerScheduler = new PlannerGrid(this, PhoneList.SELECTED);
            SettingsStore.getInstance(this);

            try
            {
                // The three sync services are registered only after the connection check succeeds;
                // each calls back into this activity, which leads to onDataChanged.
                SyncUtils.runIfConnected(this, new SyncCallback(){
                    @Override
                    public boolean onFailure()
                    {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        // The wait dialog opened here is closed by onSyncFinished, onSyncCancelled or
                        // onDataChanged.
                        progressController.show();
                        // Registered with true here, whereas statusListener.onCancelled registers
                        // them again with false.
                        ScheduleSync.register(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                        SettingsSync.register(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                        DataSync.register(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                    }
                });
            } catch (Exception e)
            {
                Log.d("Genio", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);

        setLoadMenuItem(menu.findItem(R.id.mnuCargar).setVisible(false));
        setTimeMenuItem(menu.findItem(R.id.mnuTime).setVisible(false));
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        SettingsStore conf = SettingsStore.getInstance(this);
        if(conf.isDisqueteCase(PhoneList.SELECTED))
        {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        // 0 shows a clock icon; 5, 10, 15 and 30 become "Nmin", 60 "1h" and 120 "2h"; any other
        // value clears the icon and keeps the menu's own title.
        if(conf.getListenTime()==0)
            getTimeMenuItem().setIcon(R.drawable.ic_query_builder_black_24dp);
        else {
            getTimeMenuItem().setIcon(null);
            if ((conf.getListenTime() == 5) || (conf.getListenTime() == 10) || (conf.getListenTime() == 15) || (conf.getListenTime() == 30))
                getTimeMenuItem().setTitle(String.format("%smin",conf.getListenTime()));
            else if (conf.getListenTime() == 60)
                getTimeMenuItem().setTitle("1h");
            else if (conf.getListenTime() == 120)
                getTimeMenuItem().setTitle("2h");
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            progressController.release(true);
            ScheduleSync.unregister(this);
            SettingsSync.unregister(this);
            DataSync.unregister(this);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id){
        try {
            // Disabled views ignore taps entirely, so neither status nor menu changes.
            if (view.isEnabled()) {
                if (parent == optionsGrid) {
                    if (!view.isActivated()) {
                        // Both grids are cleared because one selection covers activity tiles and
                        // device actions together.
                        for (int i = 0; i < optionItems.size(); i++)
                        {
                            if (optionItems.get(i).getStatus() == 10)
                            {
                                optionItems.get(i).setStatus(9);
                                try {
                                    View prevView = getItemView(i, optionsGrid);
                                    prevView.setActivated(false);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        for (int i = 0; i < actionItems.size(); i++)
                        {
                            if (actionItems.get(i).getStatus() == 10)
                            {
                                actionItems.get(i).setStatus(9);
                                try {
                                    View prevView = getItemView(i, actionsGrid);
                                    prevView.setActivated(false);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        view.setActivated(true);
                        optionItems.get(position).setStatus(10);
                    } else {
                        // A cleared tile hides the save item unless the load item is visible, in
                        // which case it is shown enabled with the stored icon.
                        view.setActivated(false);
                        optionItems.get(position).setStatus(9);
                        if (getLoadMenuItem().isVisible()==false){
                            getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            getSaveMenuItem().setEnabled(false);
                            getSaveMenuItem().setVisible(false);
                        }
                        else {
                            getSaveMenuItem().setIcon(getSaveIcon());
                            getSaveMenuItem().setEnabled(true);
                        }
                    }
                    // The status set just above decides what handleItemChoice does: 10 opens the
                    // dialog, 9 syncs the listen window.
                    handleItemChoice(position,optionItems.get(position).id,0);
                }
                else if (parent == actionsGrid){
                    if (!view.isActivated()) {
                        for (int i = 0; i < actionItems.size(); i++)
                        {
                            if (actionItems.get(i).getStatus() == 10)
                            {
                                actionItems.get(i).setStatus(9);
                                try {
                                    View prevView = getItemView(i, actionsGrid);
                                    prevView.setActivated(false);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        for (int i = 0; i < optionItems.size(); i++)
                        {
                            if (optionItems.get(i).getStatus() == 10)
                            {
                                optionItems.get(i).setStatus(9);
                                try {
                                    View prevView = getItemView(i, optionsGrid);
                                    prevView.setActivated(false);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        view.setActivated(true);
                        actionItems.get(position).setStatus(10);
                    } else {
                        view.setActivated(false);
                        actionItems.get(position).setStatus(9);
                        if (getLoadMenuItem().isVisible()==false){
                            getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            getSaveMenuItem().setEnabled(false);
                            getSaveMenuItem().setVisible(false);
                        }
                        else {
                            getSaveMenuItem().setIcon(getSaveIcon());
                            getSaveMenuItem().setEnabled(true);
                        }
                    }
                    handleItemChoice(position,actionItems.get(position).id,1);

                }
                // Any valid tap clears the clock icon from the time item.
                getTimeMenuItem().setIcon(null);
            }
        }catch(Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The refresh task and countdown are both started again on resume, so they are dropped
            // here. The timer is nulled so onDataChanged starts a fresh one.
            handler.removeCallbacks(refreshTask);
        }catch(Exception ignored) {}
        try {
            if(countDownTimer!=null) {
                countDownTimer.cancel();
                countDownTimer=null;
            }
        }
        catch(Exception ignored) {}
        try
        {
            // Cleared before dismissing so a status result that still arrives does not show the
            // dialog again.
            resumed = false;
            statusWatcher.dismiss(true);
            syncSession.removeListener(statusListener);
        }
        catch(Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            handler.post(refreshTask);
        }catch(Exception ignored){}
        try
        {
            resumed = true;
            ActionBarHelper.adjustActionBar(this);
            if (!NetworkMonitor.isNetworkConnected(this)) {
                statusWatcher.show();
            }
            syncSession.addListener(statusListener);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void onSyncStarted() {
        try {progressController.show();} catch (Exception ignored) {}
    }

    @Override
    public void onSyncFinished() {
        try {progressController.release(true);} catch (Exception ignored) {}
    }

    @Override
    public void onSyncCancelled() {
        try {progressController.release(true);} catch (Exception ignored) {}
    }

    @Override
    public void onDataChanged() {
        try
        {
            SettingsStore conf = SettingsStore.getInstance(this);
            // With the planner off an empty program list is loaded, so isScheduled has no planned
            // hour to match.
            if (PlannerActivity.isPlannerActive(this))
            {
                ArrayList<String> programs = conf.getPlanner(PhoneList.SELECTED);
                String programName = conf.getPlannerDelimiter(PhoneList.SELECTED);
                plannerScheduler.load(programs, programName);
            } else
                plannerScheduler.load(new ArrayList<String>(), "@");



            int day=getWeekdayIndex();
            int hour=getCurrentHour();

            if (plannerScheduler.isScheduled(day, hour))
            {
                // Scheduled
                populateItems(-1, false);
                resetSelection(false);
                notificationLayout.setVisibility(View.VISIBLE);
                if (countDownTimer!=null) {
                    countDownTimer.cancel();
                }
                statusView.setText(getString(R.string.scheduleractive));
                countdownView.setVisibility(View.GONE);
                countdownView.setText("");
                // Clearing the stored selection means the previous window is not restored once the
                // planned hour ends.
                SettingsStore.getInstance(getApplicationContext()).setListenVal(PhoneList.SELECTED,0);
                // Update items
                if(optionAdapter!=null)
                    optionAdapter.notifyDataSetChanged();
                if(actionAdapter!=null)
                    actionAdapter.notifyDataSetChanged();
            }
            else {
                countdownView.setVisibility(View.VISIBLE);
                // Stored stamps are UTC yyyyMMddHHmmss as written through ScheduleSync; the stored
                // value is the selected item's id.
                int lastSelectedOption=conf.getListenVal(PhoneList.SELECTED);
                String tiempoFinal=conf.getListenEnd(PhoneList.SELECTED);
                String tiempoInicio=conf.getListenStart(PhoneList.SELECTED);
                String curDateTime;
                String endDateTime;
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                // On a parse failure d1 and d2 keep the current time and only the stack trace is
                // printed.
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d1=new Date();
                Date d2=new Date();
                try {
                    d1 = inputFormat.parse(tiempoInicio);
                    d2 = inputFormat.parse(tiempoFinal);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Formats the UTC instants back as local yyyyMMddHHmmss, so both stamps compare
                // with local calendar fields below.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                curDateTime =format.format(d1);
                endDateTime=format.format(d2);

                Date startDate=new Date();
                Date endDate=new Date();

                Calendar now = Calendar.getInstance();
                // The start stamp is replaced with the current local time, so the remaining time
                // is counted from now, not from the stored start.
                curDateTime = String.format("%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(Calendar.YEAR, Integer.parseInt(curDateTime.substring(0, 4)));
                calendar1.set(Calendar.MONTH, Integer.parseInt(curDateTime.substring(4, 6)) - 1);
                calendar1.set(Calendar.DATE, Integer.parseInt(curDateTime.substring(6, 8)));
                calendar1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(curDateTime.substring(8, 10)));
                calendar1.set(Calendar.MINUTE, Integer.parseInt(curDateTime.substring(10, 12)));
                calendar1.set(Calendar.SECOND, Integer.parseInt(curDateTime.substring(12, 14)));

                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(Calendar.YEAR, Integer.parseInt(endDateTime.substring(0, 4)));
                calendar2.set(Calendar.MONTH, Integer.parseInt(endDateTime.substring(4, 6)) - 1);
                calendar2.set(Calendar.DATE, Integer.parseInt(endDateTime.substring(6, 8)));
                calendar2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endDateTime.substring(8, 10)));
                calendar2.set(Calendar.MINUTE, Integer.parseInt(endDateTime.substring(10, 12)));
                calendar2.set(Calendar.SECOND, Integer.parseInt(endDateTime.substring(12, 14)));
                startDate=calendar1.getTime();
                endDate=calendar2.getTime();
                long milli1 = startDate.getTime();
                long milli2 = endDate.getTime();
                // Example: end at 15:00:00 local and now 14:58:30 gives 90000 ms remaining.
                long millisRemaining=milli2-milli1;
                int id=lastSelectedOption;
                // An end already passed means nothing is restored and every entry is shown
                // unselected.
                if (millisRemaining<0) {
                    id=-1;
                }

                // populateItems returns the 1-based position of the restored item: 1 to 10 index
                // optionItems, 11 and 12 actionItems. A return of 0 means no item matched.
                int selected=populateItems(id,(millisRemaining>0));
                // resetSelection(true) marks all entries active but also turns the restored entry
                // back to 9, so its status is set to 10 again just after.
                if (millisRemaining>0) {
                    resetSelection(true);
                    try {
                        // selected 11 or 12 maps to action position 0 or 1, and 1 to 10 to tile
                        // position 0 to 9; selected 0 gives index -1, and the exception is caught.
                        if (selected > 10) actionItems.get(selected - 11).setStatus(10);
                        else optionItems.get(selected - 1).setStatus(10);
                    }
                    catch (Exception e){}
                }
                // The countdown is hidden when the window ended or the stored id matched no entry.
                if ((millisRemaining<0) || (selected <= 0)) {
                    notificationLayout.setVisibility(View.GONE);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }else {
                    notificationLayout.setVisibility(View.VISIBLE);
                    statusView.setText(getString(R.string.quedanXmin));

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Ticks once a second from the exact remaining time and writes the text in
                    // countdownView.
                    countDownTimer=new CountDownTimer(millisRemaining, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            try {
                                // Example: 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as
                                // "01:02:05"; 125 s shows "02:05" and 42 s shows "42".
                                long totalSeconds = millisUntilFinished / 1000;
                                long remainingSeconds = totalSeconds % 60;
                                long totalMinutes = totalSeconds / 60;
                                long remainingMinutes = totalMinutes % 60;
                                long totalHours = totalMinutes / 60;
                                String tiempo="";

                                // More than 23 hours left shows the no-limit text in place of a
                                // clock.
                                if (totalHours > 23)
                                    tiempo=getString(R.string.notimelimit);
                                else if (totalHours > 0)
                                    tiempo=String.format("%02d:%02d:%02d", totalHours, remainingMinutes, remainingSeconds);
                                else if(remainingMinutes>0)
                                    tiempo=String.format("%02d:%02d", remainingMinutes, remainingSeconds);
                                else
                                    tiempo=String.format("%02d", remainingSeconds);
                                countdownView.setText(tiempo);
                            }
                            catch(Exception ignored) {}
                        }

                        @Override
                        public void onFinish() {
                            try {
                                notificationLayout.setVisibility(View.GONE);

                                for (int i = 0; i < optionItems.size(); i++)
                                {
                                    if (optionItems.get(i).getStatus() == 10)
                                    {
                                        optionItems.get(i).setStatus(9);
                                        try {
                                            View prevView = getItemView(i, optionsGrid);
                                            prevView.setActivated(false);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                for (int i = 0; i < actionItems.size(); i++)
                                {
                                    if (actionItems.get(i).getStatus() == 10)
                                    {
                                        actionItems.get(i).setStatus(9);
                                        try {
                                            View prevView = getItemView(i, actionsGrid);
                                            prevView.setActivated(false);
                                        } catch (Exception ignored) {
                                        }
                                        countDownTimer.cancel();
                                    }
                                }
                            }
                            catch(Exception ignored) {}
                        }
                    }.start();
                }
                // Update items
                if(optionAdapter!=null)
                    optionAdapter.notifyDataSetChanged();
                if(actionAdapter!=null)
                    actionAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception ignored) {}
        // Runs after both branches and after any caught failure, so the dialog opened in onCreate
        // or onSyncStarted is closed.
        try {progressController.release(true);} catch (Exception ignored) {}
    }
    /**
     * Passed to setupTopBar in onCreate; field initializers run before onCreate, so it is ready
     * when needed.
     */
    private HelpListener helpListener=new HelpListener();
    /**
     * Runs onDataChanged once each time it is posted; it does not post itself again, so a refresh
     * happens on resume and on sync callbacks only.
     */
    private Runnable refreshTask=new Runnable() {
        @Override public void run() {
            try {
                // Posted through handler it already runs on the UI thread, where runOnUiThread
                // executes the body at once.
                ListentomeActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            onDataChanged();
                        }
                        catch (Exception ignored) {}
                    }
                });
            }
            catch (Exception ignored) {}
        }
    };

    /**
     * Returns the child view for an adapter position, which exists only for positions on screen.
     * Example: first visible 4 with 6 children covers positions 4 to 9, and position 7 returns
     * child 3. Other positions get a view built by the adapter that is not attached to the grid.
     */
    public View getItemView(int position, GridView collection)
    {
        try {
            // First get the range of item numbers currently visible (first=0 means the first visible item is 0)
            final int firstListItemPosition = collection.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + collection.getChildCount() - 1;
            // If the item we want is visible then retrieve directly from collection
            if (position >= firstListItemPosition && position <= lastListItemPosition) {
                return collection.getChildAt(position - firstListItemPosition);
            } else { // Otherwise generate the view ourselves
                return collection.getAdapter().getView(position, null, collection);
            }
        }
        catch(Exception e) {}
        // Reached only when a call above throws, such as a grid with no adapter; callers then hit
        // a null view.
        return null;
    }
    public void setSaveMenuItem(MenuItem item) {
        this.saveMenuItem = item;
    }

    public void setLoadMenuItem(MenuItem item) {
        this.loadMenuItem = item;
    }
    public void setTimeMenuItem(MenuItem item) {
        this.timeMenuItem = item;
    }

    public void setSaveIcon(Drawable icon) {
        this.saveIcon = icon;
    }
    /**
     * Follows the session: results toggle the offline dialog, a failure restarts polling and
     * closes the task, a cancel reloads everything for the selected phone.
     */
    StatusListener statusListener=new StatusListener()
    {
        @Override
        public void onResult(boolean status)
        {
            try
            {
                // Ignored before the watcher exists and while the activity is paused.
                if(statusWatcher!=null&&resumed)
                {
                    if(!status)
                    {
                        statusWatcher.show();
                    }
                    else
                    {
                        statusWatcher.dismiss(true);
                    }
                }
            }
            catch(Exception e){}
        }
        @Override
        public void onFailure()
        {
            try
            {
                if(syncSession!=null)
                {
                    // Polling is restarted before the task is removed, and only while a session
                    // exists.
                    syncSession.startPolling();
                    finishAndRemoveTask();
                }
            }
            catch(Exception e){}
        }
        @Override
        public void onCancelled()
        {
            try
            {
                // On cancel the title and planner are rebuilt for the selected phone, schedule,
                // settings and data sync are restarted with false as their flag, and parent notifications are
                // refreshed.
                refreshTitleView();
                // A new planner replaces the old one, so the next onDataChanged loads data for the
                // current selected phone.
                plannerScheduler = new PlannerGrid(ListentomeActivity.this, PhoneList.SELECTED);
                ScheduleSync.register(ListentomeActivity.this, PhoneList.SELECTED, false, ListentomeActivity.this);
                SettingsSync.register(ListentomeActivity.this, PhoneList.SELECTED, false, ListentomeActivity.this);
                DataSync.register(ListentomeActivity.this, PhoneList.SELECTED, false, ListentomeActivity.this);
                // Shows the next stored parent notification for the selected phone after the
                // registrations.
                ParentNotificationStore parentNotificationStore = new ParentNotificationStore(ListentomeActivity.this, PhoneList.SELECTED);
                parentNotificationStore.showNext(ListentomeActivity.this);
            }
            catch(Exception e){}
        }
    };
    /**
     * Handles the top bar: tapping the title shows the help overlay, the info button offers a
     * device switch.
     */
    class HelpListener implements ActionBarHelper.ActionBarListener
    {
        @Override
        public void onTitleClick()
        {
            try
            {
                // Shows this screen's help text array with an overlay listener that overrides
                // nothing.
                ActionBarHelper.showHelp(ListentomeActivity.this, 64, R.array.help_listentome, new TouchHintLayout.OverlayListener(){});
            }
            catch(Exception e) {}
        }
        @Override
        public void onInfoClick()
        {
            try
            {
                DeviceSelectDialog dialog=new DeviceSelectDialog(ListentomeActivity.this, ParentList.ROL_CHANGE_LISTENTOME);
                // With a single device there is nothing to switch to, so no dialog is shown.
                if (dialog.hasMultipleDevices()==false)
                    return;
                dialog.show();

            }
            catch(Exception e) {}
        }
    }
}
