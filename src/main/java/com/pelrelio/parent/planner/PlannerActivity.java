/*
 * Shows and edits a weekly planner for the device in PhoneList.SELECTED. It has two views: a week
 * grid of 7 day columns by 24 hour rows of ListViews owned by PlannerGrid, and a day timeline that
 * merges consecutive hours with equal content into blocks. Taps mark cells as selected, and the
 * FAB or the add item gathers their PlannerData into a PlannerModeDialog, whose confirm saves
 * through DataSync.save or deletes through DataSync.delete. The switch or activate item pauses the
 * planner through SettingsSync.setGsG1G2, with a countdown until the stored end. Sync listeners
 * registered in onCreate reload the view; onPause and onDestroy undo them.
 */
package com.pelrelio.parent.planner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.apps.AppItemStore;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.listentome.ListenToMeCheckAdapter;
import com.pelrelio.sync.DataSync;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.RemoteSync;
import com.pelrelio.sync.ResultCallback;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * OnBackPressedListener is met by onWaitDialogBackPressed, which finishes the activity through the
 * overridden finish with its slide transition.
 */
public class PlannerActivity extends AppCompatActivity implements OnBackPressedListener {
    /**
     * Week grid by hour: cellRows.get(h) holds the seven day ListViews of hour h, with index 0
     * being Monday. Each ListView's tag is its PlannerGrid.PlannerCell, which carries the label
     * and the selection flag that every selection method reads and writes.
     */
    private ArrayList<ArrayList<ListView>> cellRows;
    /**
     * Scratch list for the hour row being built in buildGrid; a new list is created for each of
     * the 24 rows and then added to cellRows.
     */
    private ArrayList<ListView> cellRow;
    private TableLayout tableLayout;
    private GridLayout tableLayoutDay;
    /**
     * Monday-based day (1 Monday to 7 Sunday) shown in the day view. It stays -1 until selectDay
     * first runs, and refreshActiveDay checks for that.
     */
    private int indDiaActivo = -1;
    private TableLayout tableLayout2;
    private TableLayout tableLayout3;
    /**
     * Hours picked in the day view, indexed by hour 0..23. They stay apart from the week cell
     * selection until selectHours copies them onto the cells of indDiaActivo.
     */
    private boolean[] arrElements = new boolean[24];
    /**
     * Week selection saved as [day 0..6][hour 0..23] when the day tab is entered; restoreSelection
     * writes it back and sets this to null.
     */
    private boolean[][] savedWeekSelection;
    private PlannerGrid grid;
    private TextView txtPreviewHorario;
    private ImageView imgIconoPreview;
    private FloatingActionButton fab;
    private WaitDialog syncHudHelper;
    private ChatSyncManager chatSyncManager;
    private MenuItem mnuFirst;
    private MenuItem mnuSecond;
    private Switch swActive;
    private MenuItem mnuActivate;
    private WaitDialog2 connectionHelper;
    private TextView textToolbar;
    private TextView textNotificationTime;
    private LinearLayout layoutNotification;
    private TabLayout tabLayout;
    private AppItemStore appStore;
    private ListenDialog dlgListeners;
    /**
     * Countdown shown in layoutNotification. It is cancelled before a new one starts, in
     * hideNotification and in onPause; only onPause also sets it back to null.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Created with the activity; onResume posts refreshTask to it and onPause removes any pending
     * run.
     */
    private Handler handler = new Handler();
    private PlannerModeDialog dlgPlanner;
    private Dialog dialog;
    /**
     * True between onResume and onPause; syncCallback.onResult shows or dismisses connectionHelper
     * only while it is set.
     */
    private boolean activityResumed;
    /**
     * Set while loadPlanner runs, so a second call during a load returns at once.
     */
    private boolean loading;
    /**
     * Whether the parent may change the planner. It starts true so the clearSelection at the end
     * of buildGrid takes effect, then onCreate and every loadPlanner recompute it with
     * ParentList.canAllow and ROL_CHANGE_PLANNER.
     */
    private boolean allowEdit = true;

    @Override
    public void onBackPressed() {
        // finish here goes through the override further down, so leaving by back also uses the
        // slide transition.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog references and flags are reset before anything can open a dialog or start a load.
        dlgPlanner = null;
        dialog = null;
        activityResumed = false;
        loading = false;
        // When this returns null the whole block below is skipped: no layout is set and every view
        // field stays null.
        chatSyncManager = ChatSyncManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog2(this, this);
        if (chatSyncManager != null) {
            try {
                setContentView(R.layout.activity_horario);
                findViewById(R.id.baseLayout);
                syncHudHelper = new WaitDialog(this, this);
                textToolbar = ActionBarHelper.setupTopBar(null, this, getString(R.string.horario), titleClickListener);
                updateStatusText();
                fab = (FloatingActionButton) findViewById(R.id.btn_item_float_add);
                swActive = (Switch) findViewById(R.id.switchActive);
                layoutNotification = (LinearLayout) findViewById(R.id.layNotification);
                textNotificationTime = (TextView) findViewById(R.id.rightNotification);
                txtPreviewHorario = (TextView) findViewById(R.id.txtPreviewHorario);
                imgIconoPreview = (ImageView) findViewById(R.id.imgIconoPreview);
                cellRows = new ArrayList<>();
                cellRow = new ArrayList<>();
                // PlannerGrid owns the 7 x 24 ListViews and adapters for the selected device;
                // buildGrid only places them in the table and wires touch handling.
                grid = new PlannerGrid(this, PhoneList.SELECTED);
                tabLayout = (TabLayout) findViewById(R.id.tabletabs);
                tableLayoutDay = (GridLayout) findViewById(R.id.tLayoutDay);
                tableLayout = (TableLayout) findViewById(R.id.tLayout);
                tableLayout.setStretchAllColumns(true);
                tableLayout2 = (TableLayout) findViewById(R.id.tablescheduler);
                tableLayout3 = (TableLayout) findViewById(R.id.tableschedulerDay);
                appStore = new AppItemStore(this, PhoneList.SELECTED);
                // buildGrid must come first: it attaches the grid cells, sets their labels and the
                // day headers, and creates the day view that loadPlanner rebuilds after filling
                // the grid.
                buildGrid();
                loadPlanner();
                // Only when connected: the sync HUD is shown and the three sync listeners are
                // registered with true as third argument. planListener and memberListener release
                // the HUD when their sync finishes, is cancelled or changes data.
                SyncUtils.runIfConnected(this, new SyncCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            syncHudHelper.show();
                            DataSync.register(PlannerActivity.this, PhoneList.SELECTED, true, planListener);
                            RemoteSync.start(PlannerActivity.this, PhoneList.SELECTED, true, appsListener);
                            SettingsSync.register(PlannerActivity.this, PhoneList.SELECTED, true, memberListener);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }
                });
                if (fab != null) {
                    // Tab 0 is the day view, where the picked hours are first copied onto that
                    // day's cells by selectHours; on the week tab the current cell selection goes
                    // to the editor as it is.
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tabLayout.getSelectedTabPosition() == 0) {
                                selectHours();
                            } else {
                                editSelection();
                            }
                        }
                    });
                }
                // Start on the week tab: tablescheduler visible and the day scheduler hidden.
                if (tabLayout != null) {
                    tableLayout2.setVisibility(View.VISIBLE);
                    tableLayout3.setVisibility(View.GONE);
                    tabLayout.getTabAt(1).select();
                }
                if (swActive != null) {
                    swActive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click has already flipped the switch, so checked now means turn
                            // the planner on (0 with empty times), while unchecked opens the
                            // dialog that asks how long to pause.
                            final int n = (swActive.isChecked() ? 0 : 1);
                            if (n == 1) {
                                showDisableDialog();
                            } else {
                                SettingsSync.setGsG1G2(PhoneList.SELECTED, n, "", "");
                            }
                        }
                    });
                }
                // Same permission check as loadPlanner; without ROL_CHANGE_PLANNER the FAB is
                // hidden and no add action is offered.
                allowEdit = ParentList.canAllow(new ParentList(this, PhoneList.SELECTED).getParent().admin, ParentList.ROL_CHANGE_PLANNER);
                if (!allowEdit && fab != null) {
                    fab.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.d("PlannerActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Genera las columnas de días (L-D) y filas de horas (0-23)
     */
    @SuppressLint("ClickableViewAccessibility")
    private void buildGrid() {
        // Grid rows are hours 0..23, and columns 1..7 are Monday to Sunday. cellRows[hour][column
        // - 1] holds the same ListView objects as grid.getListView(column - 1, hour).
        try {
            // Today as a Monday-based index through todayIndex, e.g. a Sunday gives 7; this
            // becomes the first day drawn in the day view.
            int indDiaActivo = todayIndex();
            // Día de la semana
            setDayHeader((Button) findViewById(R.id.txtLun), 1);
            setDayHeader((Button) findViewById(R.id.txtMar), 2);
            setDayHeader((Button) findViewById(R.id.txtMie), 3);
            setDayHeader((Button) findViewById(R.id.txtJue), 4);
            setDayHeader((Button) findViewById(R.id.txtVie), 5);
            setDayHeader((Button) findViewById(R.id.txtSab), 6);
            setDayHeader((Button) findViewById(R.id.txtDom), 7);
            if (tabLayout != null) {
                setDayHeader((Button) findViewById(R.id.txtLunDay), 1);
                setDayHeader((Button) findViewById(R.id.txtMarDay), 2);
                setDayHeader((Button) findViewById(R.id.txtMieDay), 3);
                setDayHeader((Button) findViewById(R.id.txtJueDay), 4);
                setDayHeader((Button) findViewById(R.id.txtVieDay), 5);
                setDayHeader((Button) findViewById(R.id.txtSabDay), 6);
                setDayHeader((Button) findViewById(R.id.txtDomDay), 7);

                // selectDay stores the day in indDiaActivo, highlights its header and builds its
                // timeline.
                selectDay(indDiaActivo);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            // Position 0 is the day view. Entering it saves the week selection,
                            // because selectHours on that tab replaces cell selection; leaving it
                            // restores the saved week selection. Both paths then refresh the add
                            // action and the day timeline.
                            if (tab.getPosition() != 0) {
                                restoreSelection();
                                tableLayout2.setVisibility(View.VISIBLE);
                                tableLayout3.setVisibility(View.GONE);
                            } else {
                                saveSelection();
                                tableLayout2.setVisibility(View.GONE);
                                tableLayout3.setVisibility(View.VISIBLE);
                            }
                            updateMenuItems();
                            refreshActiveDay();
                        } catch (Exception e) {

                        }
                    }
                });
            }
            // Each grid cell is a fixed square of chart_width with weight 1, used alike by the
            // hour label and the seven day ListViews of the row.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            int cellSize = (int) getResources().getDimension(R.dimen.chart_width);
            TableRow.LayoutParams cellParams = new TableRow.LayoutParams(cellSize, cellSize, 1f);
            for (int i = 0; i < 24; i++) {
                TableRow row = new TableRow(this); // Nueva fila.
                row.setLayoutParams(layoutParams);

                tableLayout.addView(row); // Agregando fila a TableLayout
                cellRow = new ArrayList<>();
                int indActivo = firstDayOfWeek();
                for (int j = 0; j < 8; j++) {
                    if (j == 0) {

                        TextView cell = new TextView(this);
                        cell.setLayoutParams(cellParams);

                        cell.setBackgroundResource(R.drawable.planner_day_cell_shape_default);
                        // The tag "H_00" is what cellClickListener splits to find the hour, e.g.
                        // "7_00" gives 7.
                        cell.setTag(i + "_" + "00");
                        cell.setText(String.format("%d:00", i));
                        cell.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
                        cell.setGravity(Gravity.CENTER);
                        cell.setPadding(0, ActionBarHelper.dpToPx(getResources().getDimension(R.dimen.horarioHeaderTopPadding), this), 0, 0);
                        row.addView(cell);

                        cell.setOnClickListener(cellClickListener);
                    } else {// Crear columnas para los dias de la semana
                        // Column j (1..7) is Monday-based; dayPrefix maps it to a three-letter day
                        // prefix, and prefix plus hour, e.g. "mie14" for Wednesday 14:00, becomes
                        // the label that selectBlock and selectHours match.
                        String strPre = dayPrefix(j);

                        // Grid column j - 1, so grid column 0 is Monday and grid hour i matches
                        // table row i.
                        ListView tv = grid.getListView(j - 1, i);
                        tv.setLayoutParams(cellParams);

                        tv.setFooterDividersEnabled(false);
                        tv.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
                        tv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                        tv.setDividerHeight(0);

                        PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) tv.getTag();
                        cellInfo.label = strPre + i;

                        // The adapter for the same day and hour draws the cell's content;
                        // refreshAdapters and clearSelection notify these adapters later.
                        tv.setAdapter(grid.getAdapter(j - 1, i));

                        cellRow.add(tv);
                        row.addView(tv);

                        tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            }
                        });

                        // On finger up, if editing is allowed, the tapped cell's selection flips.
                        // The preview shows the cell's content when it is about to become selected
                        // and is cleared when it is being deselected. Returning false leaves the
                        // ListView's own touch handling in place.
                        tv.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                try {
                                    if (allowEdit) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            boolean val = false;
                                            for (int x = 0; x < cellRows.size(); x++) {
                                                for (int y = 0; y < cellRows.get(x).size(); y++) {
                                                    PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) cellRows.get(x).get(y).getTag();
                                                    if (cellInfo.isSelected()) {
                                                        val = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) tv.getTag();

                                            if (cellInfo.isSelected()) {
                                                showPreview(null);
                                            } else {
                                                showPreview(cellInfo);
                                            }

                                            if (val) {
                                                cellInfo.setSelected(!cellInfo.isSelected());
                                            } else {
                                                if (cellInfo.hasContent()) {
                                                    cellInfo.setSelected(!cellInfo.isSelected());
                                                } else {
                                                    cellInfo.setSelected(!cellInfo.isSelected());
                                                }
                                            }

                                            // Rebuilds the options menu so the add and delete
                                            // actions follow the new selection.
                                            invalidateOptionsMenu();
                                        }
                                    }
                                } catch (Exception e) {

                                }
                                return false;
                            }
                        });
                        indActivo++;

                        indActivo = indActivo % 7 + 1;
                    }
                }
                // After this loop cellRows has 24 rows of 7 ListViews each, the shape every
                // selection loop below walks.
                cellRows.add(cellRow);
            }
            // Start with nothing selected, then draw today's timeline in the day view.
            clearSelection();
            buildDayView(indDiaActivo);
        } catch (Exception e) {

        }
    }

    /**
     * Copies the selection flag of every week cell from grid, so restoreSelection can put it back
     * after the day view has changed it.
     */
    private void saveSelection() {
        // guardar el estado actual en savedWeekSelection
        savedWeekSelection = new boolean[7][24];
        for (int d_ = 0; d_ < 7; d_++) {
            for (int h_ = 0; h_ < 24; h_++) {
                boolean selected = grid.isSelected(d_, h_);
                savedWeekSelection[d_][h_] = selected;
            }
        }
    }

    /**
     * Rebuilds the day view for the current day after a tab switch; skipped while no day has been
     * chosen yet.
     */
    private void refreshActiveDay() {
        if (indDiaActivo >= 0) {
            selectDay(indDiaActivo);
        }
    }

    /**
     * The chosen header gets the planner_day_header background and the selected text color; the
     * other six lose their background and get the normal color. Then the timeline of dia is
     * rebuilt.
     */
    private void selectDay(int dia) {
        indDiaActivo = dia;
        int textColor = getResources().getColor(R.color.colorTextHeadersHorario);
        int textColorSelected = getResources().getColor(R.color.colorTextHeadersHorarioSelected);
        Button Lun = findViewById(R.id.txtLunDay);
        Button Mar = findViewById(R.id.txtMarDay);
        Button Mie = findViewById(R.id.txtMieDay);
        Button Jue = findViewById(R.id.txtJueDay);
        Button Vie = findViewById(R.id.txtVieDay);
        Button Sab = findViewById(R.id.txtSabDay);
        Button Dom = findViewById(R.id.txtDomDay);
        Drawable tabCellDrawable = getDrawable(R.drawable.planner_day_header);
        Lun.setBackground((1 == dia ? tabCellDrawable : null));
        Lun.setTextColor((1 == dia ? textColorSelected : textColor));
        Mar.setBackground((2 == dia ? tabCellDrawable : null));
        Mar.setTextColor((2 == dia ? textColorSelected : textColor));
        Mie.setBackground((3 == dia ? tabCellDrawable : null));
        Mie.setTextColor((3 == dia ? textColorSelected : textColor));
        Jue.setBackground((4 == dia ? tabCellDrawable : null));
        Jue.setTextColor((4 == dia ? textColorSelected : textColor));
        Vie.setBackground((5 == dia ? tabCellDrawable : null));
        Vie.setTextColor((5 == dia ? textColorSelected : textColor));
        Sab.setBackground((6 == dia ? tabCellDrawable : null));
        Sab.setTextColor((6 == dia ? textColorSelected : textColor));
        Dom.setBackground((7 == dia ? tabCellDrawable : null));
        Dom.setTextColor((7 == dia ? textColorSelected : textColor));
        buildDayView(dia);
    }

    /**
     * Paints the hour cell as selected or not
     */
    private void updateHourCell(TextView tv, int thour) {
        // Reads arrElements, so callers must flip the flag before calling this.
        if (arrElements[thour]) {
            tv.setBackgroundResource(R.drawable.planner_day_left_selected);
            tv.setTextColor(getResources().getColor(R.color.colorTextHeadersHorarioSelected));
        } else {
            tv.setBackgroundResource(R.drawable.planner_day_cell_shape_default);
            tv.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
        }
    }

    /**
     * td_ is Monday-based; toWeekIndex turns it into the Calendar day constant that
     * getShortWeekdays is indexed by, so 1 always shows Monday's initial in bold.
     */
    private void setDayHeader(Button tv, int td_) {
        String day = shortDayName((toWeekIndex(td_)));

        Spannable spannableText = new SpannableString(day);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, day.length(), 0);

        tv.setTextSize(12);
        tv.setText(spannableText);
        tv.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
    }

    /**
     * null clears both the text and the icon; otherwise label and icon come from the cell using
     * the current appStore.
     */
    private void showPreview(PlannerGrid.PlannerCell ucell) {
        try {
            String strText = "";
            Drawable icoPreview = null;
            if (ucell != null) {
                strText = ucell.getLabel(this, appStore);
                icoPreview = ucell.getIcon(this, appStore);
            }
            if (txtPreviewHorario != null) {
                txtPreviewHorario.setText(strText);
            }
            if (imgIconoPreview != null) {
                imgIconoPreview.setImageDrawable(icoPreview);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks for how long the planner stays disabled
     */
    private void showDisableDialog() {
        try {
            // Reuses the dialog_escuchame layout with the planner-disabled title, an invitation
            // icon and a duration caption.
            final Dialog dlgListen = new Dialog(this);
            dlgListen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgListen.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlgListen.setContentView(R.layout.dialog_escuchame);
            try {
                ImageView imgPreview = (ImageView) dlgListen.findViewById(R.id.imgListenPreview);
                if (imgPreview != null) {
                    imgPreview.setImageResource(R.drawable.ic_insert_invitation_black_24dp);
                }
            } catch (Exception e_) {

            }
            try {
                TextView txtTitle = (TextView) dlgListen.findViewById(R.id.txtListenTitle);
                if (txtTitle != null) {
                    txtTitle.setText(getString(R.string.plannerdisabledtitle));
                }
            } catch (Exception e_) {

            }
            final TextView txtOptDuration = (TextView) dlgListen.findViewById(R.id.txtSelectDuration);
            txtOptDuration.setVisibility(View.VISIBLE);
            try {
                txtOptDuration.setText(R.string.plannerdisabledduration);
            } catch (Exception e_) {

            }

            Button dlgCancel = (Button) dlgListen.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(this, dlgCancel);

            Button dlgOk = (Button) dlgListen.findViewById(R.id.btnOk);
            ButtonSpans.applyOkPressedSpans(this, dlgOk);

            if (dlgCancel != null) {
                dlgCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The switch click that opened this dialog already unchecked the switch;
                        // cancelling sets it back to checked before closing.
                        if (swActive != null) {
                            swActive.setChecked(true);
                        }
                        dlgListen.dismiss();
                    }
                });
            }

            // With both buttons present, a row tap only marks a choice and OK applies it, and the
            // dialog can't be cancelled by back or an outside touch. Without them, a row tap
            // applies at once.
            final boolean multiSelect = (dlgCancel != null && dlgOk != null);
            dlgListen.setCancelable(!multiSelect);
            // Row states for Elementos: 10 is what the OK handler looks for as the chosen row;
            // rows start at 9 in the two-button mode and at 10 otherwise.
            final int unselected = (multiSelect ? 9 : 10);
            final ArrayList<Elementos> options = new ArrayList<Elementos>();
            // options must keep the order of DurationOptions.timeoutLevelsBackup, because the chosen index
            // is looked up there again.
            for (int dur : DurationOptions.timeoutLevelsBackup) {
                String vstr = "";
                Elementos el = null;
                // Durations are minutes: under 60 shows as minutes, Integer.MAX_VALUE as no time
                // limit, and the rest as whole hours by integer division, e.g. 90 shows "1 hour"
                // and 180 shows "3 hours".
                if (dur < 60) {
                    vstr = String.format("%d %s", dur, getString(R.string.min));
                    el = new Elementos(vstr, 0, unselected);
                } else if(dur == Integer.MAX_VALUE) {
                    vstr = getString(R.string.notimelimit);
                    el = new Elementos(vstr, 0, unselected);
                }else {
                    int hr = dur / 60;
                    if (hr == 1) {
                        vstr = String.format("%d %s", 1, getString(R.string.hour));
                        el = new Elementos(vstr, 0, unselected);
                    } else {
                        vstr = String.format("%d %s", hr, getString(R.string.hours));
                        el = new Elementos(vstr, 0, unselected);
                    }
                }
                options.add(el);
            }
            final ListenToMeCheckAdapter adapter = new ListenToMeCheckAdapter(this, options, multiSelect);
            final ListView lst = (ListView) dlgListen.findViewById(R.id.listaOpc);

            if (dlgOk != null) {
                // OK stays disabled until a row has been tapped.
                dlgOk.setEnabled(false);
                dlgOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Takes the first row in state 10; its position is the same index in
                        // timeoutLevelsBackup, which gives the minutes passed to disablePlanner.
                        for (int i = 0; i < options.size(); i++) {
                            Elementos elem = options.get(i);
                            if (elem.getState() == 10) {
                                dlgListen.dismiss();
                                int dur = DurationOptions.timeoutLevelsBackup[i];
                                disablePlanner(dur);
                                break;
                            }
                        }
                    }
                });
            }

            lst.setAdapter(adapter);
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rid) {
                    try {
                        // Marks only the tapped row with 10 and every other row with the unchosen
                        // state, redraws the list and enables OK.
                        if (multiSelect) {
                            for (int i = 0; i < options.size(); i++) {
                                Elementos el = options.get(i);
                                el.setState(i == position ? 10 : unselected);
                            }
                            adapter.notifyDataSetChanged();
                            dlgOk.setEnabled(true);
                        } else {
                            dlgListen.dismiss();
                            int dur = DurationOptions.timeoutLevelsBackup[position];
                            disablePlanner(dur);
                        }

                    } catch (Exception ex) {

                    }
                }
            });

            dlgListen.show();
            // Set after show: full width, height following the content.
            dlgListen.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlgListen.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Shows the child's name and connection state in the toolbar
     */
    private void updateStatusText() {
        // Child name and connection state for PhoneList.SELECTED come from SettingsStore and are
        // shown through the toolbar title view.
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String chilname = settings.getChildName(PhoneList.SELECTED);
            boolean clientActive = settings.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this, textToolbar, chilname, clientActive);
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the selection of every cell
     */
    private void clearSelection() {
        // Only when editing is allowed: every adapter is notified and every week cell deselected,
        // then the preview, the menu and the day view's picked hours are reset, the last through
        // clearHours.
        try {
            if (allowEdit) {
                for (int r = 0; r < 24; r++) {
                    for (int cu = 0; cu < 7; cu++) {
                        grid.getAdapter(cu, r).notifyDataSetChanged();
                        PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) grid.getListView(cu, r).getTag();
                        ucell.setSelected(false);
                    }
                }
                tableLayout.invalidate();
                showPreview(null);
                invalidateOptionsMenu();
                clearHours();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads the planner of the selected device
     */
    private void loadPlanner() {
        // A call made while a load is running is dropped.
        try {
            if (loading) {
                return;
            }
            loading = true;
            // Rechecked on each load so a changed role takes effect; without permission the FAB is
            // hidden and any selection is dropped with clearAll(true), which works even though
            // editing is now off.
            allowEdit = ParentList.canAllow(new ParentList(this, PhoneList.SELECTED).getParent().admin, ParentList.ROL_CHANGE_PLANNER);
            if (!allowEdit) {
                if (fab != null) {
                    fab.setVisibility(View.GONE);
                }
                clearAll(true);
            }
            SettingsStore settings = SettingsStore.getInstance(this);
            // The delimiter string and the list of stored entries, both for PhoneList.SELECTED,
            // are handed to grid.load, which fills the cells.
            String strTimestamps = settings.getPlannerDelimiter(PhoneList.SELECTED);
            final ArrayList<String> lst = settings.getPlanner(PhoneList.SELECTED);
            grid.load(lst, strTimestamps);
            if (dlgListeners != null) {
                dlgListeners.refresh();
            } else {
                // The day view is rebuilt from the freshly loaded cells before the guard is
                // released.
                buildDayView(indDiaActivo);
                loading = false;
            }
        } catch (Exception ex) {
            loading = false;
        }
    }

    /**
     * Until onCreateOptionsMenu has stored both menu items only the FAB is handled: visible on the
     * day tab when hours are picked and editing is allowed, hidden otherwise.
     */
    private void updateMenuItems() {
        try {
            MenuItem first = getFirstMenuItem();
            MenuItem second = getSecondMenuItem();
            if (first == null || second == null) {
                if (fab != null && tabLayout != null) {
                    if (tabLayout.getSelectedTabPosition() == 0 && hasSelectedHours() && allowEdit) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
                return;
            }

            boolean addVisible = false, delVisible = false;
            boolean add1 = false;
            boolean del1 = false;
            // add1 records that some week cell is selected, del1 that a selected cell also has
            // content.
            for (int r = 0; r < cellRows.size(); r++) {
                for (int col = 0; col < cellRows.get(r).size(); col++) {
                    ListView lstel = cellRows.get(r).get(col);
                    PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) lstel.getTag();
                    if (ucell.isSelected()) {
                        add1 = true;
                        if (ucell.hasContent()) {
                            del1 = true;
                            break;
                        }
                    }
                }
            }

            // Current shown state of the add action: the FAB when editing is allowed and a FAB
            // exists, else the add menu item.
            if (allowEdit && fab != null) {
                addVisible = (fab.getVisibility() == View.VISIBLE);
            } else {
                addVisible = getFirstMenuItem().isVisible();
            }

            // On the day tab the add action depends only on picked hours, and delete is not
            // offered.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() == 0) {
                add1 = hasSelectedHours();
                del1 = false;
            }

            delVisible = (allowEdit && getSecondMenuItem().isVisible());
            // Nothing changed: the visibility updates and the menu rebuild are skipped.
            if (addVisible == add1 && delVisible == del1) {
                return;// Unchanged
            }
            boolean showDelete = false;
            // With a FAB, the FAB carries the add action and showDelete stays false, so the delete
            // item is hidden; without one, the add and delete menu items follow add1 and del1.
            if (fab != null) {
                if (add1) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            } else {
                getFirstMenuItem().setVisible(add1);
                showDelete = del1;
            }
            getSecondMenuItem().setVisible(showDelete);
            invalidateOptionsMenu();

        } catch (Exception ex) {

        }
    }

    /**
     * Interaz para manejar la informaci√≥n de conexiones, etc
     */
    private StatusListener syncCallback = new StatusListener() {
        @Override
        public void onResult(boolean success) {
            // Only while resumed: a failed result shows connectionHelper and a successful one
            // dismisses it.
            try {
                if (connectionHelper != null && activityResumed) {
                    if (!success) {
                        connectionHelper.show();
                    } else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onFailure() {
            try {
                // startPolling is called on chatSyncManager before the task is closed.
                if (chatSyncManager != null) {
                    chatSyncManager.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onCancelled() {
            // Rebinds everything to the device now in PhoneList.SELECTED: toolbar text, grid child
            // id, the three sync listeners (this time with false), a fresh appStore and the next
            // pending parent notification. The planner is then reloaded on the UI thread.
            try {
                updateStatusText();
                grid.setChildId(PhoneList.SELECTED);
                DataSync.register(PlannerActivity.this, PhoneList.SELECTED, false, planListener);
                RemoteSync.start(PlannerActivity.this, PhoneList.SELECTED, false, appsListener);
                PlannerActivity.this.appStore = new AppItemStore(PlannerActivity.this, PhoneList.SELECTED);
                SettingsSync.register(PlannerActivity.this, PhoneList.SELECTED, false, memberListener);
                new ParentNotificationStore(PlannerActivity.this, PhoneList.SELECTED).showNext(PlannerActivity.this);
                PlannerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadPlanner();
                        } catch (Exception ex) {

                        }
                    }
                });
            } catch (Exception ex) {

            }
        }
    };
    ActionBarHelper.ActionBarListener titleClickListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                // The help overlay uses the help_planner string array; the listener passed
                // overrides nothing.
                ActionBarHelper.showHelp(PlannerActivity.this, 64, R.array.help_planner, new TouchHintLayout.OverlayListener() {
                });
            } catch (Exception ex) {

            }
        }

        @Override
        public void onInfoClick() {
            try {
                // DeviceSelectDialog is built for ROL_PAUSE_PLANNER and shown only when more than
                // one device is available.
                DeviceSelectDialog dev = new DeviceSelectDialog(PlannerActivity.this, ParentList.ROL_PAUSE_PLANNER);
                if (dev.hasMultipleDevices()) {
                    dev.show();
                }

            } catch (Exception ex) {

            }
        }
    };
    SyncListener appsListener = new SyncListener() {
        @Override
        public void onSyncStarted() {

        }

        @Override
        public void onSyncFinished() {

        }

        @Override
        public void onSyncCancelled() {

        }

        @Override
        public void onDataChanged() {
            // The app store is recreated so labels and icons use the new app data, and an open
            // PlannerModeDialog reloads its apps.
            try {
                PlannerActivity.this.appStore = new AppItemStore(PlannerActivity.this, PhoneList.SELECTED);
                if (PlannerActivity.this.dlgPlanner != null) {
                    PlannerActivity.this.dlgPlanner.reloadApps();
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Menu items stored by onCreateOptionsMenu through the setters; null until then, which
     * updateMenuItems checks before using them.
     */
    public MenuItem getFirstMenuItem() {
        return mnuFirst;
    }

    public MenuItem getSecondMenuItem() {
        return mnuSecond;
    }

    /**
     * Shows the sync HUD while planner data syncs and releases it on finish, cancel and data
     * change.
     */
    SyncListener planListener = new SyncListener() {
        @Override
        public void onSyncStarted() {
            try {
                PlannerActivity.this.syncHudHelper.show();
            } catch (Exception ex) {

            }
        }

        @Override
        public void onSyncFinished() {
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }

        @Override
        public void onSyncCancelled() {
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }

        @Override
        public void onDataChanged() {
            try {
                // The HUD shown in onSyncStarted is released on every outcome. After a finished sync,
                // the planner is reloaded first.
                loadPlanner();
            } catch (Exception ex) {

            }
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }
    };
    SyncListener memberListener = new SyncListener() {
        @Override
        public void onSyncStarted() {
            try {
                PlannerActivity.this.syncHudHelper.show();
            } catch (Exception ex) {

            }
        }

        @Override
        public void onSyncFinished() {
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }

        @Override
        public void onSyncCancelled() {
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }

        @Override
        public void onDataChanged() {
            try {
                // A change in settings data refreshes the switch or menu state and the countdown
                // through updateActiveState, then the HUD is released.
                updateActiveState();
            } catch (Exception ex) {

            }
            try {
                PlannerActivity.this.syncHudHelper.release(true);
            } catch (Exception ex) {

            }
        }
    };

    public void setFirstMenuItem(MenuItem item) {
        mnuFirst = item;
    }

    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    public void setSecondMenuItem(MenuItem item) {
        mnuSecond = item;
    }

    /**
     * Posted from onResume; runs updateActiveState on the UI thread so the switch, menu icon and
     * countdown reflect the stored state each time the screen returns.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlannerActivity.this.updateActiveState();
                        } catch (Exception ex) {

                        }
                    }
                });
            } catch (Exception ex) {

            }
        }
    };

    /**
     * The OnClickListener of the hour cells: a tap toggles that hour on every day
     */
    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The hour label tags are "H_00"; the part before "_" is the hour, e.g. "15_00"
                // toggles hour 15. A tag that doesn't parse is only logged.
                String tag = view.getTag().toString();
                String[] parts = tag.split("_");
                int index;

                try {
                    index = Integer.parseInt(parts[0]);
                    toggleHour(index);
                } catch (Exception ex_) {
                    Log.d("NO_INT", ex_.toString());
                }
            } catch (Exception ex) {

            }
        }
    };

    public void toggleHour(int thour) {
        try {
            if (allowEdit) {
                // cnt counts selected cells in hour row thour; sel_ turns true only when all seven
                // are selected. In that case all seven are cleared, otherwise all seven are
                // selected, e.g. 7 selected gives none and 3 selected gives all 7.
                int cnt = 0;
                boolean sel_ = false;
                for (int i = 0; i < cellRows.get(thour).size(); i++) {
                    PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(thour).get(i).getTag();
                    if (ucell.isSelected()) {
                        cnt++;
                    }
                    if (cnt == cellRows.get(thour).size()) {
                        sel_ = true;
                    }
                }

                for (int cu = 0; cu < cellRows.get(thour).size(); cu++) {
                    PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(thour).get(cu).getTag();
                    ucell.setSelected(!sel_);
                }
                invalidateOptionsMenu();
            }
        } catch (Exception ex) {

        }
    }

    public void activarDay(View view) {
        try {
            // The view's tag must parse as a number; it is converted with toWeekIndex before
            // selectDay highlights that header and rebuilds the timeline.
            String tag = (String) view.getTag();
            int td_ = toWeekIndex(Integer.parseInt(tag));
            selectDay(td_);
            buildDayView(td_);
            invalidateOptionsMenu();
        } catch (Exception ex) {

        }
    }

    public void activarDayAll(View view) {
        try {
            // If any hour is picked, all 24 are cleared; if none is, all 24 are picked. The
            // timeline and the add action are then refreshed.
            boolean selected = hasSelectedHours();
            for (int c = 0; c < 24; c++) {
                arrElements[c] = !selected;
            }
            buildDayView(indDiaActivo);
            updateMenuItems();

        } catch (Exception ex) {

        }
    }

    public void activarTodoDia(View view) {
        try {
            if (allowEdit) {
                // The tag is a column index 0..6 into each hour row. If any hour in that column is
                // selected the whole column is cleared; otherwise all 24 hours of it are selected.
                String tag = (String) view.getTag();
                int tdia_ = Integer.parseInt(tag);
                boolean sel_ = true;
                for (int c = 0; c < cellRows.size(); c++) {
                    PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(c).get(tdia_).getTag();
                    if (ucell.isSelected()) {
                        sel_ = false;
                        break;
                    }
                }

                for (int c = 0; c < cellRows.size(); c++) {
                    PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(c).get(tdia_).getTag();
                    ucell.setSelected(sel_);
                }
                invalidateOptionsMenu();
            }
        } catch (Exception ex) {

        }
    }

    public void activarTodoTodo(View view) {
        try {
            if (allowEdit) {
                // sel_ turns true only when all 168 week cells are selected; then all are cleared,
                // otherwise all are selected, e.g. 167 selected still selects all.
                int cnt = 0;
                boolean sel_ = false;
                for (int i = 0; i < cellRows.size(); i++) {
                    for (int j = 0; j < cellRows.get(i).size(); j++) {
                        PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(i).get(j).getTag();
                        if (ucell.isSelected()) {
                            cnt++;
                        }
                        if (cnt == 7 * 24) {
                            sel_ = true;
                        }
                    }
                }

                for (int cu = 0; cu < cellRows.size(); cu++) {
                    for (int cd = 0; cd < cellRows.get(cu).size(); cd++) {
                        PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(cu).get(cd).getTag();
                        ucell.setSelected(!sel_);
                    }
                }
                invalidateOptionsMenu();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the selected hours of the day view
     */
    public void clearHours() {
        try {
            // Unpicks all 24 hours, redraws the current day's timeline and hides the add action
            // when no selection remains.
            for (int c = 0; c < 24; c++) {
                arrElements[c] = false;
            }
            buildDayView(indDiaActivo);
            updateMenuItems();
        } catch (Exception ex) {

        }
    }

    /**
     * Clears every selection, also when editing is not allowed if forced
     */
    public void clearAll(boolean force) {
        try {
            // force lets loadPlanner drop the selection even when editing is not allowed; picked
            // hours and preview are reset in every case.
            if (allowEdit || force) {
                for (int r = 0; r < cellRows.size(); r++) {
                    for (int c = 0; c < cellRows.get(r).size(); c++) {
                        PlannerGrid.PlannerCell ucell = (PlannerGrid.PlannerCell) cellRows.get(r).get(c).getTag();
                        ucell.setSelected(false);
                    }
                }
                invalidateOptionsMenu();
            }
            clearHours();
            showPreview(null);
        } catch (Exception ex) {

        }
    }

    /**
     * Shared by DataSync.save and DataSync.delete. Success drops the dialog reference and, on the
     * UI thread, clears the selection unless dlgListeners is set; failure drops only the dialog
     * reference.
     */
    ResultCallback saveCallback = new ResultCallback() {
        @Override
        public void onSuccess() {
            PlannerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlannerActivity.this.dlgPlanner = null;
                    } catch (Exception ex) {
                    }
                    try {
                        if (PlannerActivity.this.dlgListeners == null) {
                            PlannerActivity.this.clearSelection();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }

        @Override
        public void onFailure() {
            try {
                PlannerActivity.this.dlgPlanner = null;
            } catch (Exception ex) {

            }
        }
    };

    /**
     * A run of consecutive hours in one day: dayIndex is Monday-based 1..7, startHour the first
     * hour and length the number of hours. It is stored as tag on timeline rows and their titles.
     */
    private class Block {
        public int dayIndex;
        public int startHour;
        public int length;

        public Block(int td, int th, int ln) {
            dayIndex = td;
            startHour = th;
            length = ln;
        }
    }

    private void selectBlock(Block params) {
        if (allowEdit) {
            // Builds the labels the block covers, e.g. Block(2, 8, 3) gives "mar8", "mar9" and
            // "mar10"; every week cell is then selected exactly when its label is in that list, so
            // all other cells are cleared before the editor opens.
            ArrayList<String> arr = new ArrayList<String>();
            String prefix = dayPrefix(params.dayIndex);
            for (int h = 0; h < params.length; h++) {
                int hr = params.startHour + h;
                String item = prefix + hr;
                arr.add(item);
            }
            for (int r = 0; r < cellRows.size(); r++) {
                ArrayList<ListView> lst = cellRows.get(r);
                for (int c = 0; c < lst.size(); c++) {
                    ListView lstel = lst.get(c);
                    PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) lstel.getTag();
                    cellInfo.setSelected(arr.indexOf(cellInfo.label) >= 0);
                }
            }
            invalidateOptionsMenu();
            tableLayout.invalidate();
            editSelection();
        }
    }

    /**
     * Copies the day view's picked hours onto the week cells of indDiaActivo and clears every
     * other cell, then opens the editor, e.g. day 3 with hours 6 and 7 picked selects "mie6" and
     * "mie7".
     */
    private void selectHours() {
        if (allowEdit) {
            ArrayList<String> arr = new ArrayList<String>();
            String prefix = dayPrefix(indDiaActivo);
            for (int h = 0; h < 24; h++) {
                if (arrElements[h]) {
                    String item = prefix + h;
                    arr.add(item);
                }
            }
            for (int r = 0; r < cellRows.size(); r++) {
                ArrayList<ListView> lst = cellRows.get(r);
                for (int c = 0; c < lst.size(); c++) {
                    ListView lstel = lst.get(c);
                    PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) lstel.getTag();
                    cellInfo.setSelected(arr.indexOf(cellInfo.label) >= 0);
                }
            }
            invalidateOptionsMenu();
            tableLayout.invalidate();
            editSelection();
        }
    }

    /**
     * Collects clone() of each PlannerData in every selected cell, day by day then hour by hour,
     * and opens PlannerModeDialog with that list; an empty selection gives an empty list.
     */
    private void editSelection() {
        try {
            ArrayList<PlannerData> lst = new ArrayList<>();
            for (int td = 0; td < 7; td++) {
                for (int th = 0; th < 24; th++) {
                    if (grid.isSelected(td, th)) {
                        for (PlannerData pd : grid.getData(td, th)) {
                            lst.add(pd.clone());
                        }
                    }
                }
            }
            showPlannerDialog(lst);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the timeline of the given day
     */
    private void buildDayView(int td) {
        // Column 0 of the 2 x 24 GridLayout holds tappable hour labels; column 1 holds one
        // LinearLayout per run of hours. A run grows while the next hour's cell is sameAs the
        // run's first cell and has content, so each empty hour gets its own row.
        tableLayoutDay.removeAllViews();
        tableLayoutDay.setColumnCount(2);
        tableLayoutDay.setRowCount(24);

        if (tableLayoutDay != null) {
            // mutate keeps the tint from changing other drawables loaded from the same resource.
            Drawable icoListen = DrawableCompat.wrap(getDrawable(R.drawable.ic_ellipse_listen)).mutate();
            icoListen.setBounds(0, 0, icoListen.getIntrinsicWidth(), icoListen.getIntrinsicHeight());
            DrawableCompat.setTint(icoListen, ContextCompat.getColor(this, R.color.colorPlannerUsedListenDayText));
            DrawableCompat.setTintMode(icoListen, PorterDuff.Mode.SRC_ATOP);

            Drawable icoApps = DrawableCompat.wrap(getDrawable(R.drawable.ic_ellipse_modeofuse)).mutate();
            icoApps.setBounds(0, 0, icoApps.getIntrinsicWidth(), icoApps.getIntrinsicHeight());

            Drawable dlEmpty = getDrawable(R.drawable.planner_day_empty);
            Drawable dlListen = getDrawable(R.drawable.planner_day_listen);
            Drawable dlApps = getDrawable(R.drawable.planner_day_modeofuse);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            int cellSize = (int) getResources().getDimension(R.dimen.chart_width);
            int cellPadding = (int) getResources().getDimension(R.dimen.horarioCellPadding);
            // Timeline rows keep a right margin of one cell plus its padding on both sides.
            int cellColumnWidth = cellSize + 2 * cellPadding;

            LinearLayout layoutRow = null;
            int min = 0;
            PlannerGrid.PlannerCell min_cellInfo = null;
            int ts = 1;

            // Example: hours 8 to 10 hold equal listen content and 11 is empty. At 9 ts becomes 2
            // with span (8, 2), at 10 ts becomes 3 with span (8, 3); at 11 the run ends with
            // Block(td, 8, 3) and a new one-hour row starts at 11.
            for (int th = 0; th < 24; th++) {
                GridLayout.LayoutParams rowSpec0 = new GridLayout.LayoutParams();
                rowSpec0.width = cellSize;
                rowSpec0.height = cellSize;

                rowSpec0.columnSpec = GridLayout.spec(0);
                rowSpec0.rowSpec = GridLayout.spec(th);

                TextView cell = new TextView(this);
                cell.setLayoutParams(rowSpec0);

                cell.setGravity(Gravity.CENTER);
                cell.setTag("" + th);
                cell.setText(String.format("%d:00", th));
                cell.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
                // Flips that hour in arrElements, repaints only this label and updates the add
                // action; the timeline blocks are not rebuilt.
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView txt = (TextView) view;
                        int th = Integer.parseInt((String) txt.getTag());
                        arrElements[th] = !arrElements[th];
                        updateHourCell(txt, th);
                        updateMenuItems();
                    }
                });
                updateHourCell(cell, th);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, ActionBarHelper.dpToPx(getResources().getDimension(R.dimen.horarioHeaderTopPadding), this), 0, 0);
                tableLayoutDay.addView(cell);

                // Only reached on the first hour; later rows are created when a run ends.
                if (layoutRow == null) {
                    layoutRow = new LinearLayout(this);
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
                    gridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                    gridLayoutParams.height = cellSize * ts;
                    gridLayoutParams.rightMargin = cellColumnWidth;
                    gridLayoutParams.rowSpec = GridLayout.spec(0);
                    layoutRow.setLayoutParams(gridLayoutParams);
                    layoutRow.setOrientation(LinearLayout.VERTICAL);
                    tableLayoutDay.addView(layoutRow);
                }

                // td is Monday-based, so grid column td - 1 is the day being drawn.
                PlannerGrid.PlannerCell cellInfo = (PlannerGrid.PlannerCell) grid.getListView(td - 1, th).getTag();
                if (min_cellInfo == null) {
                    min_cellInfo = cellInfo;
                } else if (cellInfo.sameAs(min_cellInfo) && cellInfo.hasContent()) {
                    ts++;
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
                    gridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                    gridLayoutParams.height = cellSize * ts;
                    gridLayoutParams.rightMargin = cellColumnWidth;

                    gridLayoutParams.columnSpec = GridLayout.spec(1);
                    gridLayoutParams.rowSpec = GridLayout.spec(th - ts + 1, ts);
                    layoutRow.setLayoutParams(gridLayoutParams);
                } else {
                    fillBlock(layoutRow, min_cellInfo, new Block(td, min, ts), cellPadding, dlEmpty, dlListen, dlApps, icoListen, icoApps);

                    layoutRow = new LinearLayout(this);
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
                    gridLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                    gridLayoutParams.height = cellSize * 1;
                    gridLayoutParams.rightMargin = cellColumnWidth;
                    gridLayoutParams.columnSpec = GridLayout.spec(1);
                    gridLayoutParams.rowSpec = GridLayout.spec(th);
                    layoutRow.setLayoutParams(gridLayoutParams);
                    layoutRow.setOrientation(LinearLayout.VERTICAL);
                    tableLayoutDay.addView(layoutRow);

                    min = th;
                    min_cellInfo = cellInfo;
                    ts = 1;
                }
            }
            // The last run has no following hour to close it, so it is filled here.
            if (min_cellInfo != null) {
                fillBlock(layoutRow, min_cellInfo, new Block(td, min, ts), cellPadding, dlEmpty, dlListen, dlApps, icoListen, icoApps);
            }
        }
    }

    private void fillBlock(LinearLayout layoutRow, PlannerGrid.PlannerCell min_cellInfo, Block paramBlock, int cellPadding, Drawable dlEmpty, Drawable dlListen, Drawable dlApps, Drawable icoListen, Drawable icoApps) {
        // The Block tag lets a row report which hours it covers.
        layoutRow.setTag(paramBlock);
        if (!min_cellInfo.hasContent()) {
            layoutRow.setBackground(dlEmpty);
        } else {
            Drawable icoSettings = null;
            String stTitle;
            String stText = "";
            if (min_cellInfo.isListen()) {
                icoSettings = icoListen;
            } else {
                icoSettings = icoApps;
            }
            // Title and text get margins of three cell paddings on both sides.
            int rightmarginPix = 3 * cellPadding;
            if (min_cellInfo.isListen()) {
                stTitle = getString(R.string.descansoysalud);
                layoutRow.setBackground(dlListen);
            } else {
                stTitle = getString(R.string.modesofuse);
                // The apps line appears only for a use-mode block whose cell has at least one app.
                stText = min_cellInfo.apps.size() > 0 ? getString(R.string.plannerdayapps) : "";
                layoutRow.setBackground(dlApps);
            }
            TextView txtTitle = new TextView(this);
            LinearLayout.LayoutParams txtTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtTitleParams.topMargin = cellPadding;
            txtTitleParams.rightMargin = rightmarginPix;
            txtTitleParams.leftMargin = rightmarginPix;
            txtTitle.setLayoutParams(txtTitleParams);
            txtTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
            txtTitle.setText(stTitle);
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, icoSettings, null);

            TextView txtText = new TextView(this);
            LinearLayout.LayoutParams txtTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtTextParams.rightMargin = rightmarginPix;
            txtTextParams.leftMargin = rightmarginPix;
            txtText.setLayoutParams(txtTextParams);
            txtText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            txtText.setTypeface(txtText.getTypeface(), Typeface.NORMAL);
            txtText.setText(stText);

            txtTitle.setTag(paramBlock);
            layoutRow.addView(txtTitle);
            layoutRow.addView(txtText);

            // Touch zone: raw x at or beyond the title's right edge minus three widths of the
            // trailing icon, e.g. a right edge of 600 and a 24 px icon accept x from 576 - 48 =
            // 528.
            txtTitle.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only a touch on the trailing icon selects the block
                    if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() >= txtTitle.getRight() - txtTitle.getCompoundDrawables()[2].getBounds().width() * 3) {
                        // The block is read back from the title's tag, set from the same Block
                        // above.
                        Block paramBlock = (Block) view.getTag();
                        selectBlock(paramBlock);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    private void confirmDelete() {
        try {
            // Reuses dialogo_nuevoregistro with only the title and the two buttons visible.
            final Dialog dlgConfirmar = new Dialog(this);
            dlgConfirmar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlgConfirmar.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgConfirmar.setCancelable(true);
            dlgConfirmar.setContentView(R.layout.dialogo_nuevoregistro);
            TextView txtTitulo = (TextView) dlgConfirmar.findViewById(R.id.txtTitulo);
            txtTitulo.setText(R.string.borrarSelecc);

            TextView txtDlg = (TextView) dlgConfirmar.findViewById(R.id.txtMsg);
            txtDlg.setVisibility(View.GONE);

            EditText txtValor = (EditText) dlgConfirmar.findViewById(R.id.nuevoRegistro);
            txtValor.setVisibility(View.GONE);

            Button dlgYes = (Button) dlgConfirmar.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant2(this, dlgYes);

            dlgYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Three entries per selected cell are sent, slotId, slotStart and slotEnd, so
                    // two selected cells give six. With nothing selected no request is made, but
                    // the dialog still closes.
                    ArrayList<String> selected = getSelectedSlots();
                    if (selected.size() > 0) {
                        SyncUtils.runIfConnected(PlannerActivity.this, new SyncCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    syncHudHelper.show();
                                    DataSync.delete(PhoneList.SELECTED, selected, saveCallback);
                                } catch (Exception ex) {

                                }
                            }

                            @Override
                            public boolean onFailure() {
                                return false;
                            }
                        });

                    }
                    dlgConfirmar.dismiss();
                }
            });
            Button dlgNo = (Button) dlgConfirmar.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpansVariant(this, dlgNo);

            dlgNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dlgConfirmar.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
            dlgConfirmar.show();
        } catch (Exception ex) {

        }
    }

    private int todayIndex() {
        // DAY_OF_WEEK - 2 makes Monday 0 and Saturday 5; Sunday gives -1 and becomes 6.
        // toWeekIndex then adds one, so Monday returns 1 and Sunday 7.
        Calendar c = Calendar.getInstance();
        int indDia = c.get(Calendar.DAY_OF_WEEK) - 2;
        if (indDia < 0) {
            indDia = 6;
        }
        return toWeekIndex(indDia);
    }

    /**
     * Reflects the planner state in the switch or the menu item
     */
    private void updateActiveState() {
        // State 0 with an end still in the future means a running pause: the switch or item shows
        // off and the countdown is shown. State 0 with an end not in the future shows on; any
        // other state shows off. The switch takes priority over mnuActivate.
        try {
            SettingsStore settingsStore = SettingsStore.getInstance(this);
            int state = settingsStore.getPlannerState(PhoneList.SELECTED);
            String plannerEnd = settingsStore.getPlannerEnd(PhoneList.SELECTED);
            boolean isActiveTime = false;
            if (swActive != null) {
                if (state == 0) {
                    // Both strings are fixed-width yyyyMMddHHmmss in local time, so string order
                    // matches time order.
                    if (normalizeTimestamp(plannerEnd).compareTo(nowTimestamp()) > 0) {
                        isActiveTime = true;
                    }

                    if (!isActiveTime) {
                        swActive.setChecked(true);
                    } else {
                        swActive.setChecked(false);
                    }
                } else {
                    swActive.setChecked(false);
                }
            } else if (mnuActivate != null) {
                if (state == 0) {
                    if (normalizeTimestamp(plannerEnd).compareTo(nowTimestamp()) > 0) {
                        isActiveTime = true;
                    }

                    if (!isActiveTime) {
                        mnuActivate.setIcon(R.drawable.activated);
                        mnuActivate.setChecked(true);
                    } else {
                        mnuActivate.setIcon(R.drawable.desactivated);
                        mnuActivate.setChecked(false);
                    }
                } else {
                    mnuActivate.setIcon(R.drawable.desactivated);
                    mnuActivate.setChecked(false);
                }
            }
            if (isActiveTime) {
                showNotification();
            } else {
                hideNotification();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Converts a UTC timestamp sent from the server into local time
     */
    private static String normalizeTimestamp(String inputSrc) {
        //yyyyMMddHHmmss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Parses the stored value as UTC. On a parse failure d keeps the current time, so the
        // result is never later than a nowTimestamp taken right after it.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        try {
            d = sdf.parse(inputSrc);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A new formatter in the default zone, e.g. in a zone two hours ahead of UTC, 22:30:00
        // becomes 00:30:00 of the next day.
        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(d);
    }

    /**
     * Current local time as yyyyMMddHHmmss
     */
    public static String nowTimestamp() {
        // Calendar months are zero-based, hence +1; every field is zero-padded so the string sorts
        // like a time.
        Calendar fecha = Calendar.getInstance();
        String barra = String.format("%04d%02d%02d",
                fecha.get(Calendar.YEAR),
                fecha.get(Calendar.MONTH) + 1,
                fecha.get(Calendar.DATE));
        barra += String.format("%02d%02d%02d",
                fecha.get(Calendar.HOUR_OF_DAY),
                fecha.get(Calendar.MINUTE),
                fecha.get(Calendar.SECOND));
        return barra;
    }

    /**
     * Intentar abrir el dialogo, cerrando otros dialogos
     */
    public void showPlannerDialog(final ArrayList<PlannerData> lst) {
        try {
            // Only one PlannerModeDialog at a time: an open one is dismissed first.
            if (dlgPlanner != null) {
                dlgPlanner.dismiss();
                dlgPlanner = null;
            }
            // The dialog works on the cloned list but also gets the grid, which confirm reads for
            // the selected cells.
            dlgPlanner = new PlannerModeDialog(this, lst, grid, new PlannerResultListener() {
                @Override
                public void onConfirm(final boolean delete) {
                    SyncUtils.runIfConnected(PlannerActivity.this, new SyncCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                if (delete) {
                                    confirmDelete();
                                } else {
                                    int verCli = SettingsStore.getInstance(PlannerActivity.this).getLauncherVersion(PhoneList.SELECTED);
                                    // The separator passed to saveSelection depends on the stored
                                    // launcher version: "_" for 0, "@" otherwise.
                                    String separator = (verCli == 0 ? "_" : "@");
                                    // Each selected cell adds its changes to mchanges through the
                                    // dialog; when none are collected nothing is sent and the HUD
                                    // is not shown.
                                    Map<String, Object> mchanges = new HashMap<String, Object>();
                                    for (int iday = 0; iday < 7; iday++) {
                                        for (int ihour = 0; ihour < 24; ihour++) {
                                            if (grid.isSelected(iday, ihour)) {
                                                PlannerActivity.this.dlgPlanner.saveSelection(iday, ihour, mchanges, separator);
                                            }
                                        }
                                    }
                                    if (mchanges.size() > 0) {
                                        syncHudHelper.show();
                                        DataSync.save(PhoneList.SELECTED, mchanges, saveCallback);
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }

                        @Override
                        public boolean onFailure() {
                            // Not connected: the dialog reference and the whole week selection are
                            // dropped.
                            try {
                                PlannerActivity.this.dlgPlanner = null;
                            } catch (Exception ex) {

                            }
                            try {
                                PlannerActivity.this.clearSelection();
                            } catch (Exception ex) {

                            }
                            return false;
                        }
                    });
                }

                @Override
                public void onClosed() {
                    // Closing without confirm redraws every cell adapter, then drops the dialog
                    // reference.
                    try {
                        refreshAdapters();
                    } catch (Exception ex) {

                    }
                    PlannerActivity.this.dlgPlanner = null;
                }
            });
            dlgPlanner.show();
        } catch (Exception ex) {
            dlgPlanner = null;
        }
    }

    private void restoreSelection() {
        // Each saved flag is written back and its cell refreshed; the saved array is then cleared
        // so a second restore does nothing.
        if (savedWeekSelection != null) {
            for (int d_ = 0; d_ < 7; d_++) {
                for (int h_ = 0; h_ < 24; h_++) {
                    boolean oldState = savedWeekSelection[d_][h_];
                    boolean currentState = grid.isSelected(d_, h_);
                    grid.setSelected(d_, h_, oldState);
                    grid.refresh(d_, h_);
                }
            }
            invalidateOptionsMenu();
            tableLayout.invalidate();
            savedWeekSelection = null;
        }
    }

    /**
     * Genera la notificacion del intervalo del planner
     */
    private void showNotification() {
        try {
            // Both times use the yyyyMMddHHmmss layout: now is built locally and parsed into
            // cald1, the stored end is converted to local and parsed into cald2.
            SettingsStore settingsStore = SettingsStore.getInstance(this);
            int state = settingsStore.getPlannerState(PhoneList.SELECTED);
            String plannerEnd = settingsStore.getPlannerEnd(PhoneList.SELECTED);
            boolean isActive = (state == 0);
            plannerEnd = normalizeTimestamp(plannerEnd);
            Calendar fecha = Calendar.getInstance();
            String now_ = String.format("%04d%02d%02d%02d%02d%02d",
                    fecha.get(Calendar.YEAR),
                    fecha.get(Calendar.MONTH) + 1,
                    fecha.get(Calendar.DAY_OF_MONTH),
                    fecha.get(Calendar.HOUR_OF_DAY),
                    fecha.get(Calendar.MINUTE),
                    fecha.get(Calendar.SECOND));
            String sYear = now_.substring(0, 4);
            String sMonth = now_.substring(4, 4 + 2);
            String sDay = now_.substring(6, 6 + 2);
            String sHour = now_.substring(8, 8 + 2);
            String sMinute = now_.substring(10, 10 + 2);
            String sSecond = now_.substring(12, 12 + 2);
            final Calendar cald1 = Calendar.getInstance();
            cald1.set(Calendar.YEAR, Integer.parseInt(sYear));
            cald1.set(Calendar.MONTH, Integer.parseInt(sMonth) - 1);
            cald1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
            cald1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHour));
            cald1.set(Calendar.MINUTE, Integer.parseInt(sMinute));
            cald1.set(Calendar.SECOND, Integer.parseInt(sSecond));

            sYear = plannerEnd.substring(0, 0 + 4);
            sMonth = plannerEnd.substring(4, 4 + 2);
            sDay = plannerEnd.substring(6, 6 + 2);
            sHour = plannerEnd.substring(8, 8 + 2);
            sMinute = plannerEnd.substring(10, 10 + 2);
            sSecond = plannerEnd.substring(12, 12 + 2);
            final Calendar cald2 = Calendar.getInstance();
            cald2.set(Calendar.YEAR, Integer.parseInt(sYear));
            cald2.set(Calendar.MONTH, Integer.parseInt(sMonth) - 1);
            cald2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
            cald2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHour));
            cald2.set(Calendar.MINUTE, Integer.parseInt(sMinute));
            cald2.set(Calendar.SECOND, Integer.parseInt(sSecond));

            Date note = cald2.getTime();
            Date nowd = cald1.getTime();
            // Milliseconds left in the pause; no countdown runs when this is not positive or the
            // state is not 0.
            long diff = note.getTime() - nowd.getTime();

            if (diff <= 0 || !isActive) {
                hideNotification();
                return;
            }
            if (layoutNotification != null) {
                layoutNotification.setVisibility(View.VISIBLE);
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // Replaces any running timer; ticks every second for diff milliseconds.
            countDownTimer = new CountDownTimer(diff, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 3725000 ms is 3725 s, i.e. 62 minutes and 5 seconds, then 1 hour
                    // and 2 minutes, shown as "01:02:05".
                    long seconds = millisUntilFinished / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    long hours = minutes / 60;
                    minutes = minutes % 60;
                    // More than 23 hours left shows the no-time-limit text; under an hour shows
                    // minutes and seconds, and under a minute only seconds.
                    if (hours > 23) {
                        String showMessage = getString(R.string.notimelimit);
                        textNotificationTime.setText(showMessage);
                    } else if (hours > 0) {
                        String showMessage = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        textNotificationTime.setText(showMessage);
                    } else if (minutes > 0) {
                        String showMessage = String.format("%02d:%02d", minutes, seconds);
                        textNotificationTime.setText(showMessage);
                    } else {
                        String showMessage = String.format("%02d", seconds);
                        textNotificationTime.setText(showMessage);
                    }
                }

                @Override
                public void onFinish() {
                    // When the pause ends the banner is hidden and the state is read again, which
                    // turns the switch back on.
                    try {
                        if (layoutNotification != null) {
                            layoutNotification.setVisibility(View.GONE);
                        }
                        updateActiveState();
                    } catch (Exception ex) {

                    }
                }
            }.start();
        } catch (Exception ex) {

        }
    }

    /**
     * Hide the notification for valid timer
     */
    private void hideNotification() {
        // The timer is cancelled but keeps its reference; only onPause sets it to null.
        if (layoutNotification != null) {
            layoutNotification.setVisibility(View.GONE);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private String shortDayName(int d) {
        // d is a Calendar day constant, which getShortWeekdays is indexed by. The first letter is
        // upper-cased; in es_ES Wednesday shows "X" so it differs from Tuesday's "M".
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] dayNames = symbols.getShortWeekdays();
        String str = dayNames[d].substring(0, 1).toUpperCase();
        if (Locale.getDefault().toString().equals("es_ES") && d == Calendar.WEDNESDAY) {
            str = "X";
        }
        return str;
    }

    private String dayPrefix(int d) {
        // d is Monday-based, e.g. 5 goes to Calendar.FRIDAY and gives "vie"; "_00" is kept only
        // when toWeekIndex gives a value outside the weekday constants.
        String prefix = "_00";
        switch (toWeekIndex(d)) {
            case Calendar.SUNDAY:
                prefix = "dom";
                break;
            case Calendar.MONDAY:
                prefix = "lun";
                break;
            case Calendar.TUESDAY:
                prefix = "mar";
                break;
            case Calendar.WEDNESDAY:
                prefix = "mie";
                break;
            case Calendar.THURSDAY:
                prefix = "jue";
                break;
            case Calendar.FRIDAY:
                prefix = "vie";
                break;
            case Calendar.SATURDAY:
                prefix = "sab";
                break;
        }
        return prefix;
    }

    private ArrayList<String> getSelectedSlots() {
        // Three strings per selected cell, in day then hour order, for DataSync.delete.
        ArrayList<String> selected = new ArrayList<>();
        try {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 24; y++) {
                    if (grid.isSelected(x, y)) {
                        String timestamp = DataSync.slotId(x, y);
                        String tstartTS = DataSync.slotStart(x, y);
                        String tendTS = DataSync.slotEnd(x, y);
                        selected.add(timestamp);
                        selected.add(tstartTS);
                        selected.add(tendTS);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return selected;
    }

    private boolean hasSelectedHours() {
        // True as soon as any of the 24 day-view hours is picked.
        boolean result = false;
        for (int c = 0; c < 24; c++) {
            result = arrElements[c];
            if (result) {
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the screen with the same transition as back.
        finish();
        return true;
    }

    @Override
    public void finish() {
        // Every close of this screen slides in from the left and out to the right.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        // Marks the activity resumed before connectionHelper may be shown, matching the check in
        // syncCallback.onResult.
        super.onResume();
        try {
            this.activityResumed = true;
            ActionBarHelper.adjustActionBar(this);
            // Offline on return shows connectionHelper at once, without waiting for a sync result.
            if (!NetworkMonitor.isNetworkConnected(this)) {
                this.connectionHelper.show();
            }
            try {
                handler.post(refreshTask);
            } catch (Exception ex) {
            }
            // syncCallback receives results only between here and onPause.
            this.chatSyncManager.addListener(this.syncCallback);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops any pending refreshTask and the countdown so nothing updates views while
            // paused.
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {

        }
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception ex) {

        }
        try {
            if (dlgPlanner != null) {
                dlgPlanner.dismiss();
            }
            dlgPlanner = null;
        } catch (Exception ex) {

        }
        try {
            if (dlgListeners != null) {
                dlgListeners.dismiss();
            }
        } catch (Exception ex) {

        }
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception ex) {

        }
        try {
            // Clearing the flag and removing syncCallback keeps connection results from showing
            // dialogs while paused.
            this.activityResumed = false;
            this.connectionHelper.dismiss(true);
            this.chatSyncManager.removeListener(this.syncCallback);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener registered in onCreate or onCancelled is removed in its own try, so one
        // failure doesn't skip the rest.
        try {
            DataSync.unregister(planListener);
        } catch (Exception e) {

        }
        try {
            RemoteSync.stop(appsListener);
        } catch (Exception e) {

        }
        try {
            SettingsSync.unregister(memberListener);
        } catch (Exception e) {

        }
        // Releases the HUD in case a sync was still running.
        try {
            syncHudHelper.release(true);
        } catch (Exception e) {

        }
    }

    public static boolean isPlannerActive(Context context) {

        // True when the state is 0 and the stored end, converted from UTC, is not in the future,
        // which is the same test that shows the switch as on.
        final SettingsStore sst = SettingsStore.getInstance(context);
        int state = sst.getPlannerState(PhoneList.SELECTED);
        String plannerEnd = sst.getPlannerEnd(PhoneList.SELECTED);

        if (state == 0 && (normalizeTimestamp(plannerEnd).compareTo(nowTimestamp()) <= 0)) {
            return true;
        }
        return false;
    }

    private void refreshAdapters() {
        // Notifies all 168 adapters; the first exception ends the loop.
        for (int c = 0; c < 24; c++) {
            for (int r = 0; r < 7; r++) {
                try {
                    grid.getAdapter(r, c).notifyDataSetChanged();
                } catch (Exception ex_) {
                    return;
                }
            }
        }
    }

    /**
     * First day of the week for the current locale
     */
    private int firstDayOfWeek() {
        // Locale first day of week as a Calendar constant, e.g. Calendar.SUNDAY (1) or
        // Calendar.MONDAY (2).
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return calendar.getFirstDayOfWeek();
    }

    public void disablePlanner(final int durationMinutes) {
        try {
            // Nothing is sent while offline.
            SyncUtils.runIfConnected(PlannerActivity.this, new SyncCallback() {
                @Override
                public void onSuccess() {
                    try {
                        // No time limit is sent as 1 with empty times, with no end date.
                        if (durationMinutes == Integer.MAX_VALUE){
                            SettingsSync.setGsG1G2(PhoneList.SELECTED, 1, "", "");
                        }else {
                            // Now and now plus the duration are formatted in local time, parsed
                            // back in the default zone and formatted again in UTC, e.g. local
                            // 14:30:00 with 30 minutes in a zone two hours ahead of UTC sends
                            // 12:30:00 and 13:00:00.
                            Calendar fechanow = Calendar.getInstance();
                            String now_ = String.format("%04d%02d%02d%02d%02d%02d",
                                    fechanow.get(Calendar.YEAR),
                                    fechanow.get(Calendar.MONTH) + 1, // Note: zero based!
                                    fechanow.get(Calendar.DAY_OF_MONTH),
                                    fechanow.get(Calendar.HOUR_OF_DAY),
                                    fechanow.get(Calendar.MINUTE),
                                    fechanow.get(Calendar.SECOND));
                            fechanow.add(Calendar.MINUTE, durationMinutes);
                            String end_ = String.format("%04d%02d%02d%02d%02d%02d",
                                    fechanow.get(Calendar.YEAR),
                                    fechanow.get(Calendar.MONTH) + 1,
                                    fechanow.get(Calendar.DAY_OF_MONTH),
                                    fechanow.get(Calendar.HOUR_OF_DAY),
                                    fechanow.get(Calendar.MINUTE),
                                    fechanow.get(Calendar.SECOND));
                            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyyMMddHHmmss");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date d = new Date();
                            Date e = new Date();
                            try {
                                d = sdf.parse(now_);
                                e = sdf.parse(end_);
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                            sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String p_now = sdfInput.format(d);
                            String p_end = sdfInput.format(e);
                            SettingsSync.setGsG1G2(PhoneList.SELECTED, 0, p_now, p_end);
                        }

                    } catch (Exception e) {

                    }

                }

                @Override
                public boolean onFailure() {
                    return false;
                }
            });

        } catch (Exception ex) {

        }
    }

    private int toWeekIndex(int d) {
        // Works out to d % 7 + 1 for d in 1..7 whatever the locale's first day, turning
        // Monday-based 1..7 into Calendar constants. Example, first day Sunday (s = 0) and d = 3:
        // (2 + 7) % 7 = 2, (2 + 0 + 1) % 7 = 3, plus 1 is 4, Calendar.WEDNESDAY; with Monday first
        // (s = 1) the steps give 1, 3 and again 4.
        int inicioSemana_ = firstDayOfWeek() - 1;
        int indDia = d - 1;
        indDia = indDia - inicioSemana_;
        indDia = (indDia + 7) % 7;
        indDia = (indDia + inicioSemana_ + 1) % 7;
        return indDia + 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // mnuActivate is shown only when the layout has no switch; otherwise the switch
            // carries that state.
            getMenuInflater().inflate(R.menu.menu_scheduler, menu);
            mnuActivate = menu.findItem(R.id.mnuActivate);

            // updateActiveState runs right after, so the item or switch reflects the stored state
            // as soon as the menu exists.
            if (swActive == null) {
                mnuActivate.setVisible(true);
            } else {
                swActive.setVisibility(View.VISIBLE);
                mnuActivate.setVisible(false);
            }

            updateActiveState();

            // Delete and add start hidden and are stored for updateMenuItems, which then sets
            // their real visibility.
            MenuItem mnuDeleteItem = menu.findItem(R.id.mnuDelete);
            mnuDeleteItem.setVisible(false);
            this.setSecondMenuItem(mnuDeleteItem);

            MenuItem mnuAppAdd = menu.findItem(R.id.mnuAdd);
            mnuAppAdd.setVisible(false);
            this.setFirstMenuItem(mnuAppAdd);
            updateMenuItems();
        } catch (Exception ex) {

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.mnuAdd:
                    editSelection();
                    return true;
                case R.id.mnuDelete:
                    confirmDelete();
                    return true;
                case R.id.mnuActivate:
                    // mnuActivate's checked state is set by updateActiveState, and checked means
                    // the planner is on, so the tap asks for a pause length while unchecked turns
                    // it back on. This case falls through to super.
                    final int n = (item.isChecked() ? 1 : 0);
                    if (n == 1) {
                        showDisableDialog();
                    } else {
                        SettingsSync.setGsG1G2(PhoneList.SELECTED, n, "", "");
                    }
            }
        } catch (Exception ex) {

        }
        return super.onOptionsItemSelected(item);
    }
}
