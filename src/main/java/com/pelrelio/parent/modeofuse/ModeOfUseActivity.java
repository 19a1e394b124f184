package com.pelrelio.parent.modeofuse;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.DataSync;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SettingsSync;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Esta clase muestra los diferentes tipos de modo
 * de uso que se le pueden configurar a un equipo.
 */
public class ModeOfUseActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, OnBackPressedListener {
    private GridView lista, lista2;
    /**
     * Data behind adapter and adapter2. onItemClick reads and changes entries by grid position, so
     * the order must match the adapters.
     */
    private ArrayList<Elementos> archivo, archivo2;
    private LinearLayout layActualizar = null;
    private MenuItem disquete = null;
    private Drawable dskUsado = null;
    private TextView titleText = null, leftNotification, rightNotification;
    private ModeOfUseMainAdapter adapter;
    private ModeOfUseAdapter adapter2;
    private PlannerGrid planner;
    private WaitDialog waitDialog = null;
    private ChatSyncManager synchronizer = null;
    private WaitDialog2 connection = null;
    /**
     * True from onResume to onPause. syncListener shows or hides the connection dialog only while
     * this is true.
     */
    private boolean resumed = false;

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 2 gives a Monday-first index
     * from 0 to 6. For example, Wednesday is 4 - 2 = 2, and Sunday is 1 - 2 = -1, which becomes 6.
     */
    public static int getDayIndex() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK) - 2;
        if (day < 0) {
            day = 6;
        }
        return day;
    }

    /**
     * The hour is 0 to 23 in the device's default time zone.
     */
    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public MenuItem getSaveMenuItem() {
        return disquete;
    }

    public Drawable getSaveIcon() {
        return dskUsado;
    }

    /**
     * A failure here is ignored, and the title keeps its previous text.
     */
    private void updateTitleStatus() {
        try {
            SettingsStore sst = SettingsStore.getInstance(this);
            ActionBarHelper.setStatusText(this, titleText, sst.getChildName(PhoneList.SELECTED), sst.isConnected(PhoneList.SELECTED));

        } catch (Exception ex) {

        }
    }

    /**
     * Actualizo la interfaz en la opcion de modo
     * de uso donde se tienen que mostrar
     * los modos de uso que el usuario tiene
     * disponibles sobre un equipo designado.
     * Tambien se actualiza el dialogo (Layout)
     * con los datos de horarios del equipo
     * que esta trabajando actualmente
     *
     */
    private void loadModes() {
        // Rebuilds both lists and both adapters from the stored settings. It runs in onCreate and
        // again whenever new data is received.
        SettingsStore settings = SettingsStore.getInstance(this);
        /**
         * Si el programador esta activo, entonces
         * se actualiza la entrada con el programador
         * actual
         */
        if (PlannerActivity.isPlannerActive(this)) {
            String delimiter = settings.getPlannerDelimiter(PhoneList.SELECTED);
            ArrayList<String> plannerList = settings.getPlanner(PhoneList.SELECTED);
            planner.load(plannerList, delimiter);

        } else {
            /**
             * De la otra forma, se le dice que no hay un
             * programador registrado por el usuario y
             * el programador se queda en blanco
             */

            planner.load(new ArrayList<String>(), settings.getPlannerDelimiter(PhoneList.SELECTED));
        }

        // Day and hour are read once per load. The notification reflects the moment of the last
        // load and is not refreshed as time passes.
        int dia = getDayIndex(), hora = getHour();

        /**
         * Se muestra si el programador esta activo
         * en este momento.
         */
        boolean enabled = true;
        // While the schedule covers the current hour, every entry built below is created disabled,
        // so onItemClick ignores taps on them.
        if (planner.isScheduled(dia, hora) == true) {
            layActualizar.setVisibility(View.VISIBLE);
            enabled = false;
            leftNotification.setText(getString(R.string.scheduleractive));
            rightNotification.setText("");
            rightNotification.setVisibility(View.GONE);

        } else {
            /**
             * Se especifica que el modo programado
             * no esta activo en estos momentos
             */
            rightNotification.setVisibility(View.VISIBLE);
            layActualizar.setVisibility(View.GONE);
        }

        // New lists replace the old ones. Any reference to the previous lists no longer matches
        // what the grids show.
        archivo = new ArrayList<Elementos>();
        archivo2 = new ArrayList<Elementos>();

        /**
         * Con esto se cargan los datos de la configuracion
         * de los modos de uso permitidos y activos
         * en el dispositivo designado.
         */
        if (settings.getModeAll(PhoneList.SELECTED) == 1) {
            // State 10 goes with a setting of 1 and state 9 with anything else. The adapters rely
            // on the same rule.
            archivo.add(new Elementos(getString(R.string.modefull), R.drawable.completo, 10, enabled));

        } else {
            archivo.add(new Elementos(getString(R.string.mode_alllimitedmain), R.drawable.completo_disabled, 9, enabled));
        }

        adapter = new ModeOfUseMainAdapter(this, archivo);
        lista.setOnItemClickListener(this);
        lista.setAdapter(adapter);

        // The fourth argument is the group type that onItemClick sends to setModeOfUse. The list
        // order differs from the type numbers, so each entry must keep its own type.
        if (settings.getRecentInstalled(PhoneList.SELECTED, 0) == 1) {
            archivo2.add(new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall, 10, 0, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall_disabled, 9, 0, enabled));
        }


        if (settings.getRecentInstalled(PhoneList.SELECTED, 5) == 1) {
            archivo2.add(new Elementos(getString(R.string.modeebook), R.drawable.ebook, 10, 5, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modeebook), R.drawable.ebook_disabled, 9, 5, enabled));
        }


        if (settings.getRecentInstalled(PhoneList.SELECTED, 7) == 1) {
            archivo2.add(new Elementos(getString(R.string.modecamera), R.drawable.camara, 10, 7, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modecamera), R.drawable.camara_disabled, 9, 7, enabled));
        }

        if (settings.getRecentInstalled(PhoneList.SELECTED, 6) == 1) {
            archivo2.add(new Elementos(getString(R.string.modemedialplayer), R.drawable.musica, 10, 6, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modemedialplayer), R.drawable.musica_disabled, 9, 6, enabled));
        }


        if (settings.getRecentInstalled(PhoneList.SELECTED, 3) == 1) {
            archivo2.add(new Elementos(getString(R.string.modoestudio), R.drawable.estudio, 10, 3, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modoestudio), R.drawable.estudio_disabled, 9, 3, enabled));
        }

        if (settings.getRecentInstalled(PhoneList.SELECTED, 1) == 1) {
            archivo2.add(new Elementos(getString(R.string.modefeatured), R.drawable.destacadas, 10, 1, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modefeatured), R.drawable.destacadas_disabled, 9, 1, enabled));
        }

        if (settings.getRecentInstalled(PhoneList.SELECTED, 8) == 1) {
            archivo2.add(new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat, 10, 8, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat_disabled, 9, 8, enabled));
        }

        if (settings.getRecentInstalled(PhoneList.SELECTED, 4) == 1) {
            archivo2.add(new Elementos(getString(R.string.modegames), R.drawable.juegoonline, 10, 4, enabled));
        } else {
            archivo2.add(new Elementos(getString(R.string.modegames), R.drawable.juegoonline_disabled, 9, 4, enabled));
        }

        adapter2 = new ModeOfUseAdapter(this, archivo2);
        lista2.setOnItemClickListener(this);
        lista2.setAdapter(adapter2);
    }

    /**
     * Positions from the first visible one onward map to a child of the grid. Any other position
     * gets a newly built view that is not attached, so changes to it do not show on screen.
     */
    public View getItemView(int position, GridView lista) {
        int firstListItemPosition = lista.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + lista.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return lista.getAdapter().getView(position, null, lista);

        } else {
            final int childIndex = position - firstListItemPosition;
            return lista.getChildAt(childIndex);
        }
    }

    public void setSaveMenuItem(MenuItem item) {
        disquete = item;
    }

    public void setSaveIcon(Drawable icon) {
        dskUsado = icon;
    }

    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }

    @Override
    public void onSyncStarted() {
        try {
            // waitDialog is still null if onCreate stopped early, and the catch absorbs that.
            waitDialog.show();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSyncFinished() {
        try {
            waitDialog.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            waitDialog.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDataChanged() {
        try {
            // Reload and release are in separate try blocks, so the wait dialog is released even
            // if the reload fails.
            loadModes();
        } catch (Exception ex) {
        }
        try {

            waitDialog.release(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit uses the slide animation on every path that
        // finishes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    @Override
    public boolean onSupportNavigateUp() {

        if (getSaveMenuItem().isEnabled()) {

        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (getSaveMenuItem().isEnabled()) {

        }
        finish();
    }

    StatusListener syncListener = new StatusListener() {
        @Override
        public void onResult(boolean connectionState) {

            try {
                // The dialog reacts only while the activity is in the foreground, since resumed is
                // true only between onResume and onPause.
                if (connection != null && resumed) {

                    if (!connectionState) {
                        connection.show();
                    } else {
                        connection.dismiss(true);
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onFailure() {
            try {
                if (synchronizer != null) {
                    // Ending the session closes the synchronizer and removes the whole task, not
                    // just this screen.
                    synchronizer.startPolling();
                    finishAndRemoveTask();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onCancelled() {
            try {
                updateTitleStatus();
                // The planner is rebuilt for the newly selected device. Fetch results come back
                // through this activity's SyncListener methods, which reload the modes.
                planner = new PlannerGrid(ModeOfUseActivity.this, PhoneList.SELECTED);
                SettingsSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, false, ModeOfUseActivity.this);
                DataSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, false, ModeOfUseActivity.this);
                new ParentNotificationStore(ModeOfUseActivity.this, PhoneList.SELECTED).showNext(ModeOfUseActivity.this);

            } catch (Exception ex) {

            }
        }
    };

    ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(ModeOfUseActivity.this, 64, R.array.help_modeofuse, new TouchHintLayout.OverlayListener() {
                });

            } catch (Exception ex) {

            }

        }

        @Override
        public void onInfoClick() {
            try {
                DeviceSelectDialog dDeviceChooser = new DeviceSelectDialog(ModeOfUseActivity.this, ParentList.ROL_CHANGE_MODEOFUSE);

                if (dDeviceChooser.hasMultipleDevices()) {
                    dDeviceChooser.show();
                }

            } catch (Exception ex) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns null, nothing below runs and the screen gets no content.
        synchronizer = ChatSyncManager.getInstanceOrRedirect(this);
        // Created before the null check, so onResume and onPause always have a dialog to show or
        // release.
        connection = new WaitDialog2(this, this);
        if (synchronizer != null) {

            try {
                setContentView(R.layout.activity_modos_uso);
                findViewById(R.id.baseLayout);
                waitDialog = new WaitDialog(this, this);

                titleText = ActionBarHelper.setupTopBar(null, this, getString(R.string.modesofuse), helpListener);
                updateTitleStatus();

                // The planner and both grids must exist before loadModes, which uses all of them.
                planner = new PlannerGrid(this, PhoneList.SELECTED);

                layActualizar = (LinearLayout) findViewById(R.id.layNotification);

                leftNotification = (TextView) findViewById(R.id.leftNotification);
                rightNotification = (TextView) findViewById(R.id.rightNotification);
                lista = (GridView) findViewById(R.id.listaMain);
                setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

                lista2 = (GridView) findViewById(R.id.listaOpc);


                loadModes();


            } catch (Exception ex) {

                // Setup failed, so return before any sync is started on a half-built screen.
                Log.d("Genio", Log.getStackTraceString(ex));
                return;
            }

            try {
                // The initial fetch runs only when connected. The wait dialog shown first is
                // released by onSyncFinished, onSyncCancelled or onDataChanged.
                SyncUtils.runIfConnected(this, new SyncCallback() {

                    @Override
                    public void onSuccess() {
                        waitDialog.show();
                        SettingsSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, true, ModeOfUseActivity.this);
                        DataSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, true, ModeOfUseActivity.this);

                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }
                });

            } catch (Exception ex) {

            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);
        menu.findItem(R.id.mnuTime).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);

        /**
         * Hide the save menu item
         */

        MenuItem disqueteUso = menu.findItem(R.id.mnuGuardar);
        disqueteUso.setVisible(false);
        // getSaveMenuItem returns null until this runs. Code that calls it earlier fails inside
        // its own try block.
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar));

        SettingsStore settings = SettingsStore.getInstance(this);
        // A change flagged in an earlier session makes the save item start enabled with the save
        // icon.
        if (settings.isDisqueteUsage()) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            waitDialog.release(true);
            SettingsSync.unregister(this);
            DataSync.unregister(this);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

        try {
            /**
             * Si el item seleccionado esta desactivado
             * no puede ser cambiado con cualquier
             * tipo de evento de usuario.
             */
            if (view.isEnabled()) {

                // The change is applied only once the connection check calls onSuccess, not at the
                // moment of the tap.
                SyncUtils.runIfConnected(this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {

                        try {


                            // The two grids are told apart by identity, because both share this
                            // listener.
                            if (parent == lista) {
                                /**
                                 * Si la posicion en seleccionada es la
                                 * 0, entonces quiere decir que esta en
                                 * la primera posicion de la lista y
                                 * por lo tanto es la entrada del
                                 * modo de uso limitado completo.
                                 */
                                if (position == 0) {
                                    /**
                                     * Si el modo de uso completo no esta activo,
                                     * se activa y el elemento de la lista
                                     * queda checado como activado.
                                     */
                                    if (!view.isActivated()) {
                                        // The view's activated flag drives the toggle. The archivo
                                        // entry is not read or updated here.
                                        SettingsSync.setModeAll(PhoneList.SELECTED, 1);
                                        view.setActivated(true);


                                    } else {
                                        /**
                                         * De la otra parte, si se vuelve a clickar
                                         * se quita la entrada del check de la lista
                                         * y se especifica que el modo de uso esta
                                         * desactivado
                                         */
                                        SettingsSync.setModeAll(PhoneList.SELECTED, 0);
                                        view.setActivated(false);

                                    }


                                }

                                /**
                                 * Se activa el menu de guardar y se marca
                                 * que hubo cambios en el modo de uso.
                                 */


                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);

                                // The change flag is stored so that a later onCreateOptionsMenu
                                // enables the save item.
                                SettingsStore.getInstance(getApplicationContext()).setDisqueteUsage(true);

                            } else if (parent == lista2) {

                                // The position indexes archivo2 directly. This is valid because
                                // adapter2 was built from this same list.
                                Elementos ele = archivo2.get(position);
                                int tipo = ele.type;
                                /**
                                 * Si el grupo en espacial esta desactivado, entonces
                                 * se procede a activarse en este momento que es cuando
                                 * se checa en esta parte del lado derecho
                                 */
                                if (!view.isActivated()) {
                                    // Counts the groups already active before this one. typeAll
                                    // stays -1 when none are active and becomes 0 when some are.
                                    // With 7 of the 8 already active, tapping the last one gives
                                    // 1.
                                    int cont = 0;
                                    int typeAll = -1;
                                    /**
                                     * Cuento el numero de entradas activas que hay
                                     * actualmente en la lista lateral.
                                     */
                                    for (int i = 0; i < archivo2.size(); i++) {
                                        if (archivo2.get(i).getState() == 10) {
                                            cont++;
                                            typeAll = 0;
                                        }
                                    }
                                    /**
                                     * Si ya hay 7 elementos laterales activos,
                                     * se indica el modo completo (1).
                                     */
                                    if (cont == 7) {
                                        typeAll = 1;


                                    }
                                    /**
                                     * El elemento seleccionado en el lado derecho
                                     * se activa y se ajusta en activo su entrada
                                     * del modo de uso.
                                     */
                                    view.setActivated(true);
                                    // The state is updated so that later counts include this
                                    // group.
                                    archivo2.get(position).setState(10);
                                    SettingsSync.setModeOfUse(PhoneList.SELECTED, typeAll, tipo, 1);

                                } else {

                                    /**
                                     * Si el grupo ya estaba activado, entonces
                                     * el modo de uso completo pasa a desactivarse
                                     * en el lado izquierdo.
                                     */

                                    View temp = getItemView(0, lista);
                                    // Turning off any group also clears full mode on the main
                                    // grid, both in its view and in archivo.
                                    temp.setActivated(false);
                                    archivo.get(0).setState(9);

                                    /**
                                     * Esto es para desactivar el grupo que se esta seleccionando
                                     * como el grupo cliqueado. Esta entrada se volvera false
                                     * (0) y el grupo continuara desactivado.
                                     */

                                    view.setActivated(false);
                                    archivo2.get(position).setState(9);
                                    SettingsSync.setModeOfUse(PhoneList.SELECTED, 0, tipo, 0);

                                }
                                // The save item is enabled after either branch, so any toggle on
                                // this grid can be saved.
                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);


                            }

                        } catch (Exception ex) {

                        }
                    }
                });


            }
        } catch (Exception ex) {

            // Only exceptions thrown before the callback reach this log. Failures inside onSuccess
            // are absorbed silently.
            Log.d("Genio", Log.getStackTraceString(ex));

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        CharSequence okText;
        AlertDialog.Builder ad;
        /**
         * El color, textura, simbolo y palabra
         * que se utilizan para el boton de
         * aceptar en el dialogo.
         */
        okText = ButtonSpans.getOkSpanVariant3(this);
        CharSequence backText = ButtonSpans.getBackSpanVariant(this);
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.mnuGuardar: {
                ad = new AlertDialog.Builder(this);
                ad.setTitle(getString(R.string.confirm));
                ad.setMessage(getString(R.string.areyousurenorm));
                ad.setPositiveButton(okText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                ad.setNegativeButton(backText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                ad.create().show();
                return true;
            }

            case R.id.mnuCargar: {

                ad = new AlertDialog.Builder(this);

                ad.setTitle(getString(R.string.confirm));
                ad.setMessage(getString(R.string.areyousurenorm));

                ad.setPositiveButton(okText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                ad.setNegativeButton(backText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                ad.create().show();
                return true;

            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The listener is also removed here, so no connection dialog can appear while the
            // activity is paused.
            resumed = false;
            connection.dismiss(true);
            synchronizer.removeListener(syncListener);
        } catch (Exception ex) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;

            ActionBarHelper.adjustActionBar(this);
            // If the device is already offline on resume, the dialog is shown right away instead
            // of waiting for onResult.
            if (!NetworkMonitor.isNetworkConnected(this)) {
                connection.show();
            }

            // Paired with the removal in onPause, so the listener is registered only once per
            // resume.
            synchronizer.addListener(syncListener);
        } catch (Exception ex) {

        }

    }

}
