/*
 * Screen that lists the parents linked to the selected child phone. From it the user can view or
 * edit each parent's permissions, accept or refuse a pending link request, and remove a parent.
 * Rows come from ParentList through loadOptions, and tapping one opens showPermissionsDialog,
 * whose buttons start chains of task classes that end by calling reloadParents to refetch and
 * rebuild the list. Pending link and unlink requests arrive through onNewIntent or through a
 * 5-second poll of SettingsStore that runs between onResume and onPause. The task classes share
 * isDialogOpen, currentPerms and progressHelper with this activity.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.familychat.service.ChatSync;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.familychat.service.ImageUploadCallback;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.component.SpanButton;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ChildProfileSync;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;

import java.util.ArrayList;

public class OtherParentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnBackPressedListener {


    private ListView listView;
    private AdvancedOptionsAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private TextView titleView;
    /**
     * Rows shown by the list; onItemClick indexes it by tapped position, and each row's position
     * field points back into the full ParentList order.
     */
    private ArrayList<AdvancedOtherParentOptions> options;
    private ChatSyncManager syncService = null;
    /**
     * Progress dialog for cloud operations; the callback that ends an operation releases it, often
     * ReloadCallback after a reload, so each show and its release sit in different classes.
     */
    WaitDialog progressHelper = null;
    private MenuItem activateMenuItem = null;
    private MenuItem updateMenuItem = null;
    /**
     * Wait dialog driven by sync status and network state, kept apart from progressHelper.
     */
    private WaitDialog2 dialogHelper = null;
    /**
     * True between onResume and onPause; syncListener changes dialogHelper only while it is set.
     */
    private boolean isResumed=false;
    /**
     * Whether the current user is admin of the selected phone, refreshed by loadOptions;
     * showUnlinkDialog picks its message from it and ReloadCallback closes the screen when it is
     * false.
     */
    boolean isAdmin=false;
    /**
     * Set while a permissions dialog is showing, so neither the poll nor onNewIntent can stack a
     * second one; each close path, including those in the task classes, must reset it, or no
     * permissions dialog can open again on this activity.
     */
    boolean isDialogOpen=false;

    StatusListener syncListener = new StatusListener() {
        // Callback de ChatSyncManager
        @Override
        public void onResult(boolean result) {
            try {
                // A false result shows the wait dialog and a true one dismisses it; while paused
                // nothing changes.
                if (dialogHelper != null && isResumed) {
                    if (!result)
                        dialogHelper.show();
                    else
                        dialogHelper.dismiss(true);
                }
            }catch (Exception ignored){}
        }

        @Override
        public void onFailure() {
            try{
                // Without a sync manager nothing happens; otherwise the manager resumes polling
                // and the whole task is closed.
                if(syncService!=null) {
                    syncService.startPolling();
                    finishAndRemoveTask();
                }
            }catch (Exception ignored){}
        }

        @Override
        public void onCancelled() {
            try{
                // Refreshes everything built from synced data: title, the next stored notification
                // for the selected phone, the menu and the rows.
                updateTitle();
                new ParentNotificationStore(OtherParentActivity.this, PhoneList.SELECTED).showNext(OtherParentActivity.this);
                updateActivateMenu();
                loadOptions();
            }catch (Exception ignored){}
        }
    };

    ActionBarHelper.ActionBarListener helpListener=new ActionBarHelper.ActionBarListener() {
        @Override
        public void onTitleClick() {
            try {
                ActionBarHelper.showHelp(OtherParentActivity.this, 64, R.array.help_otherparent, new TouchHintLayout.OverlayListener() {
                });
            }catch (Exception ignored){
            }
        }

        @Override
        public void onInfoClick() {
            try{
                // The device picker opens only when there is more than one device to pick.
                DeviceSelectDialog dialog=new DeviceSelectDialog(OtherParentActivity.this, ParentList.ROL_CHANGE_ADVANCED);
                if(dialog.hasMultipleDevices())
                    dialog.show();
            }catch (Exception ignored){}
        }
    };

    ImageCache.ImageListener chatListener= new ImageCache.ImageListener() {
        @Override
        public void onImageUpdated(String chatUid) {
            try{
                // Any image change redraws the rows; the listener is added in onCreate and removed
                // in onDestroy.
                adapter.notifyDataSetChanged();
            }catch (Exception ignored){}
        }
    };


    /**
     * Created with no looper argument, so it runs pollTask on the looper of the thread that builds
     * the activity, the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Every 5 seconds reads the pending link and unlink requests stored as JSON in SettingsStore.
     * A request stays stored until its success path saves an empty string, so each poll retries it
     * until then.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try{
                SettingsStore settingsStore = SettingsStore.getInstance(OtherParentActivity.this);
                String jsonParentLinkRequest = settingsStore.getPlinkPending();
                ParentAction parentAction = ParentAction.parse(jsonParentLinkRequest);
                // A link request opens the permissions dialog in link mode, with no flags
                // pre-checked and no row, unless a dialog is already open.
                if (parentAction != null && !isDialogOpen) {
                    openPermissions(parentAction, 0, true, null, 0);
                }

                String jsonUnlinkRequest = settingsStore.getPunlinkPending();
                ParentAction unlinkRequest = ParentAction.parse(jsonUnlinkRequest);
                // isUnlinking keeps a removal that is still in progress from being started again by
                // the next poll.
                if (unlinkRequest != null && !isUnlinking) {
                    handleUnlinkRequest(unlinkRequest);
                }
                // The repost is reached only when the steps above finish without throwing;
                // onResume restarts the chain through schedulePoll.
                handler.postDelayed(pollTask, 5000); // repite cada 5s
            }catch (Exception ignored){}
        }
    };

    /**
     * Set from the start of handleUnlinkRequest until its removal ends.
     */
    private boolean isUnlinking = false;


    /**
     * Rebuilds the rows from the locally stored ParentList of the selected phone: an admin sees
     * every parent, anyone else sees only their own row. The loop index i is the parent's place in
     * the full list and is stored in the row. For parents [A, B, me], a non-admin gets one row
     * with position 2, which onItemClick maps back to the third parent. Any exception ends the
     * method silently.
     */
    final void loadOptions() {
        try{
            String myUid = UserSession.getUserId();
            ParentList list = new ParentList(this, PhoneList.SELECTED);
            ArrayList<ParentData> parents = list.getList();
            ParentData me = list.getParent();
            isAdmin=(me.admin==ParentList.ROL_ADMIN);
            // Cleared in place because the adapter is built on this same list object.
            options.clear();
            int i = 0;
            for (ParentData dato : parents) {
                // Admin rows use status 5 and other rows use 6.
                int status = dato.admin == ParentList.ROL_ADMIN ? 5 : 6;
                String parentName;

                if (isAdmin) {
                    // Mostrar todos los padres
                    parentName = dato.name.equals("") ? dato.email : dato.name;
                    options.add(new AdvancedOtherParentOptions(dato.uid,parentName, "", R.drawable.ic_guardians, status, i));
                } else if (dato.uid.equals(myUid)) {
                    // No admin: mostrar solo el propio usuario
                    parentName = me.name.equals("") ? me.email : me.name;
                    options.add(new AdvancedOtherParentOptions(me.uid,parentName, "", R.drawable.ic_guardians, status, i));
                }
                i++;
            }
            // In onCreate this runs before the adapter exists: the call throws into the catch
            // after the rows are filled, and the adapter created next receives the filled list.
            adapter.notifyDataSetInvalidated();
        }catch (Exception ignored){}
    }


    /**
     * Called from onResume; removing queued runs first keeps a single 5-second chain even after
     * repeated resumes.
     */
    private void schedulePoll() {
        try{
            handler.removeCallbacks(pollTask); // evita duplicados
            handler.postDelayed(pollTask, 5000); // primera ejecución en 5s
        }catch (Exception ignored){}
    }

    /**
     * Sends a link request's decision to the cloud with CloudCalls.validateDevice for the
     * request's child, child key and requesting parent. The result goes to trueCallback; a null
     * callback drops it, and exceptions it throws are swallowed.
     */
    final void updateRemote(final ParentAction action, int permissions, final SyncCallback trueCallback) {
        try{
            // Con permiso de admin se envía solo el rol de administrador
            int currentPermissions;
            if (ParentList.allowAdmin(permissions)) {
                currentPermissions = ParentList.ROL_ADMIN;
            } else
                currentPermissions = permissions;

            CloudCalls.validateDevice(OtherParentActivity.this, action.getChildUid(),action.getChildKey(), action.getUid(), currentPermissions, new CloudCalls.ResultCallback() {
                @Override
                public void onFailure() {
                    try {
                        if(trueCallback!=null)
                            trueCallback.onFailure();
                    }catch (Exception ignored){}
                }

                @Override
                public void onSuccess() {
                    try {
                        if(trueCallback!=null)
                            trueCallback.onSuccess();
                    }catch (Exception ignored){}
                }
            });
        }catch (Exception ignored){}
    }

    /**
     * Aplica los permisos del padre indicado en la solicitud
     * @param action Solicitud con el hijo y el padre afectados
     * @param permissions Permisos asignados
     * @param callback Tarea a realizar al concluir
     */
    final void updateLocal(final ParentAction action, int permissions, final SyncCallback callback) {
        try{
            applyPermissions(action, permissions, callback);

        }catch (Exception ignored){}

    }

    /**
     * Permission bits being edited in the open dialog. They are set from the dialog's starting
     * value and toggled by the checkbox listener, then read, and possibly replaced, by
     * PermissionConfirmTask when the user confirms. Only one dialog is open at a time, so one
     * field serves all.
     */
    int currentPerms=0;

    /**
     * Shows progress and sends the new flags with CloudCalls.changeAdmin, using the child uid
     * looked up from the request's child key. The failure path releases progress here; on success
     * it stays up until the chained callback's reload ends in ReloadCallback.
     */
    private void applyPermissions(ParentAction request, int deviceFlags, final SyncCallback callback) {
        progressHelper.show();
        String childUid= SettingsStore.getInstance(this).getChildUid(request.getChildKey());
        CloudCalls.changeAdmin(this,PhoneList.SELECTED,childUid, request.getUid(), deviceFlags, new CloudCalls.ResultCallback() {
            @Override
            public void onFailure() {
                try{
                    progressHelper.release(true);
                    if(callback!=null)
                        callback.onFailure();
                }catch (Exception ignored){}
            }

            @Override
            public void onSuccess() {
                try{
                    if(callback!=null)
                        callback.onSuccess();
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Once connected, removes the parent named in an unlink request from that request's child,
     * then reloads the list, clears the stored request and cancels notification -10001, the same
     * code onNewIntent routes here. isUnlinking is set before any async step and reset on the
     * failure, success and exception paths shown.
     */
    private void handleUnlinkRequest(ParentAction childAction) {
        try {
            if (!isUnlinking) {
                isUnlinking = true;
                SyncUtils.runIfConnected(this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        isUnlinking = false;
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        try {

                            // Released in the failure branch below, or by ReloadCallback after the
                            // reload on success.
                            progressHelper.show();
                            removeParent(childAction.getChildUid(), childAction.getUid(), new SyncCallback() {
                                @Override
                                public boolean onFailure() {
                                    try {
                                        isUnlinking = false;
                                        progressHelper.release(true);
                                    } catch (Exception ignored) {
                                    }
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    isUnlinking = false;
                                    reloadParents();
                                    // Clearing the stored request stops the poll from starting
                                    // this removal again.
                                    SettingsStore.getInstance(OtherParentActivity.this).setPunlinkPending("");
                                    FriendChatService chatService = FriendChatService.getServiceRestarting(OtherParentActivity.this);
                                    if (chatService != null) {
                                        chatService.cancelNotification(-10001);
                                    }
                                }
                            });

                        } catch (Exception ignored) {
                            isUnlinking = false;
                        }
                    }
                });
            }
        }catch(Exception ignored){isUnlinking = false;}
    }



    /**
     * Shared entry for the poll, onNewIntent and row taps.
     */
    private void openPermissions(ParentAction request, int deviceFlags, boolean isLinkRequest, AdvancedOtherParentOptions option, int status) {

        showPermissionsDialog(request, deviceFlags, isLinkRequest, option, status);

    }

    /**
     * Builds the non-cancelable permissions dialog for one parent in one of two modes. In link
     * mode (isLinkRequest true, option null, flags 0) cancel refuses the request; for an existing
     * row, the flags start at the parent's stored value. Whether the checks can change and whether
     * delete is offered depend on whether the user is admin and whether the dialog is about
     * themselves.
     */
    private void showPermissionsDialog(final ParentAction action, int permissions, final boolean isLinkRequest, final AdvancedOtherParentOptions option,int status) {
        try {
            if(isDialogOpen)
                return;
            // Set before building so a second caller returns early; the outer catch resets it if
            // building fails.
            isDialogOpen=true;
            currentPerms=permissions;
            final Dialog dialog = new Dialog(OtherParentActivity.this);
            try {
                // A failure setting the window background is only logged, and the dialog still
                // opens.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }catch(Exception e){
                Log.d("OtherParentActivity",Log.getStackTraceString(e));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialogo_permisos);
            final TextView permsText = (TextView) dialog.findViewById(R.id.txtMsg3);
            SettingsStore settingsStore=SettingsStore.getInstance(this);
            String parentEmail=action.getEmail();
            // The message shows the child's name followed by the parent's email in parentheses.
            String parentName=settingsStore.getChildName(action.getChildKey())+" ("+parentEmail+")";
            final String msg;
            if(isLinkRequest) {
                msg =getString(R.string.requestlinkotherparents)+"\n" +  parentName;
            }else{
                msg =getString(R.string.permsparents) +"\n" + parentName;
            }
            permsText.setText(msg);
            final Button okButton = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkPressedSpans(OtherParentActivity.this,okButton);
            final Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(OtherParentActivity.this,cancelButton);
            final View deleteButton = dialog.findViewById(R.id.btnDelete);
            if(deleteButton!=null && deleteButton instanceof SpanButton)
                ButtonSpans.applyTrashSpans(OtherParentActivity.this,(SpanButton)deleteButton);

            // The ten rows and checkboxes are found by resource name, lay0 to lay9 and chPerms0 to
            // chPerms9. The layout must define all ten, or a setTag below throws and the outer
            // catch abandons the dialog.
            final LinearLayout[] laytPerms=new LinearLayout[10];
            final CheckedTextView[] chPerms=new CheckedTextView[10];
            for(int i=0;i<10;i++) {
                laytPerms[i] = dialog.findViewById(TouchHintLayout.getResourceId(OtherParentActivity.this, "lay" + i));
                chPerms[i] = dialog.findViewById(TouchHintLayout.getResourceId(OtherParentActivity.this, "chPerms" + i));
            }
            // Each checkbox's tag is the flag it toggles; index 0 carries ROL_ADMIN and also
            // serves as the all-permissions box in updatePermissionChecks.
            chPerms[0].setTag(ParentList.ROL_ADMIN);
            chPerms[1].setTag(ParentList.ROL_CHANGE_LISTENTOME);
            chPerms[2].setTag(ParentList.ROL_CHANGE_MODEOFUSE);
            chPerms[3].setTag(ParentList.ROL_CHANGE_APP);
            chPerms[4].setTag(ParentList.ROL_PAUSE_PLANNER);
            chPerms[5].setTag(ParentList.ROL_CHANGE_PLANNER);
            chPerms[6].setTag(ParentList.ROL_CHANGE_PERMISSIONS);
            chPerms[7].setTag(ParentList.ROL_CHANGE_GEO);
            chPerms[8].setTag(ParentList.ROL_CHANGE_CALL);
            chPerms[9].setTag(ParentList.ROL_CHANGE_ADVANCED);


            String currentUid=UserSession.getUserId();
            ParentList parentsList=new ParentList(OtherParentActivity.this,PhoneList.SELECTED);
            ArrayList<ParentData> parents=parentsList.getList();
            // Worked out from the current user's entry in the fresh list, apart from the isAdmin
            // field that loadOptions sets.
            boolean isAdmin=false;
            for(ParentData parent:parents){
                if(parent.uid.equals(currentUid)){
                    isAdmin= (parent.admin==ParentList.ROL_ADMIN);
                }
            }
            boolean readOnly,other;
            other=!currentUid.equals(action.getUid());
            // Reduces to: editable only when the current user is admin and the dialog is about
            // another parent. An admin on their own row, or any non-admin, gets a read-only dialog
            // with cancel hidden, and OK just closes it.
            readOnly=!(isAdmin && (!isAdmin || !currentUid.equals(action.getUid())));
            // By precedence, true when this is not a link request and not an admin's own row while
            // other parents exist. Examples: an admin's own row with 3 parents hides delete, with
            // 1 parent it shows; a non-admin's own row shows it; any link request hides it.
            boolean showDelete=!(isAdmin && !other && (parents.size() != 1 || !isAdmin) || isLinkRequest);

            updatePermissionChecks(laytPerms, chPerms, permissions, readOnly);
            if(readOnly) {
                cancelButton.setVisibility(View.INVISIBLE);
            }else{
                cancelButton.setVisibility(View.VISIBLE);
            }
            if(showDelete) {
                deleteButton.setVisibility(View.VISIBLE);
            }else{
                deleteButton.setVisibility(View.INVISIBLE);
            }
            final boolean admin1=isAdmin;
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isDialogOpen=false;
                    dialog.dismiss();
                    // Delete is visible only for row taps, where option is set. An admin deleting
                    // another parent passes that uid; otherwise the empty string makes
                    // showUnlinkDialog treat it as the user's own link.
                    confirmUnlink(admin1 && !option.getUid().equals(UserSession.getUserId()) ? action.getUid() : "");
                }
            });

            // Crear la clase para las acciones del botón Ok
            okButton.setOnClickListener(new PermissionClickListener(this,readOnly, dialog, isLinkRequest, action));

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a link request, cancel refuses it by removing the requesting parent; if
                    // removal fails the dialog stays open and isDialogOpen stays set.
                    if(isLinkRequest){
                        removeParent(action.getChildUid(),action.getUid(), new SyncCallback() {
                            @Override
                            public boolean onFailure() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                isDialogOpen=false;
                                // Clearing the stored link request stops the poll reopening this
                                // dialog; -10000 is the link request's notification id and the
                                // request code onNewIntent matches.
                                SettingsStore.getInstance(OtherParentActivity.this).setPlinkPending("");
                                FriendChatService chatService = FriendChatService.getServiceRestarting(OtherParentActivity.this);
                                if (chatService != null) {
                                    chatService.cancelNotification(-10000);
                                }
                                dialog.dismiss();
                            }
                        });
                    }else {
                        isDialogOpen=false;
                        dialog.dismiss();
                    }
                }
            });
            final boolean locked1=readOnly;
            // CheckedTextView does not toggle itself on click, so the state read is the one before
            // the click: unchecked grants the tag's flag, checked removes it. All boxes are then
            // redrawn from currentPerms. Read-only dialogs ignore clicks.
            View.OnClickListener permissionListened = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!locked1){
                        int flag = (Integer) v.getTag();
                        if(!((CheckedTextView) v).isChecked())
                            currentPerms = ParentList.allowRol(currentPerms, flag);
                        else
                            currentPerms = ParentList.deniedRol(currentPerms, flag);
                        updatePermissionChecks(laytPerms, chPerms, currentPerms, locked1);

                    }
                }
            };


            for(int i=0;i<10;i++) {
                chPerms[i].setOnClickListener(permissionListened);
            }


            dialog.show();
        }catch (Exception ignored){
            isDialogOpen=false;
        }
    }



    /**
     * Removes the parent's link through ChatSync.deleteMessage for the given child and parent uid
     * and forwards failure or success to callback, which may be null.
     */
    private void removeParent(String childUid, String uid, final SyncCallback callback) {
        try {
            ChatSync.deleteMessage(childUid, uid, new ImageUploadCallback() {
                @Override
                public boolean onFailure() {
                    if(callback!=null)
                        callback.onFailure();
                    return false;
                }

                @Override
                public void onSuccess() {
                    if(callback!=null)
                        callback.onSuccess();
                }
            });
        }catch (Exception ignored){}
    }


    /**
     * Starts the unlink flow: a connectivity check, then LinkRequestTask asks for the PIN and
     * LinkRequestCallback opens showUnlinkDialog.
     */
    private void confirmUnlink(final String uid) {
        SyncUtils.runIfConnected(this,new LinkRequestTask(this,uid));
    }

    /**
     * Refetches the parent list from the cloud; ReloadTask and ReloadCallback then rebuild the
     * rows or close the screen.
     */
    final void reloadParents() {
        SyncUtils.runIfConnected(this, new ReloadTask(this));
    }



    private void updateTitle() {
        try{
            SettingsStore settingsStore=SettingsStore.getInstance(this);
            // The title shows the selected phone's name and its connection state.
            String smartphoneName=settingsStore.getChildName(PhoneList.SELECTED);
            boolean connected= settingsStore.isConnected(PhoneList.SELECTED);
            ActionBarHelper.setStatusText(this,titleView,smartphoneName, connected);
        }catch (Exception ignored){}
    }


    /**
     * Actualiza los checks de permisos
     * @param lay Layouts donde están los permisos
     * @param perms Items gráficos con el estado de cada permiso
     * @param permissions Valor con todos los permisos
     * @param individual Indica si se puede otorgar un permiso o no
     */
    private void updatePermissionChecks(LinearLayout[] lay, CheckedTextView[] perms, int permissions,boolean individual) {
        int current;
        //Revisar check de 'Todos los permisos'
        boolean allChecked=true;
        // Each box is checked when canAllow finds its tag flag in permissions. For example, a set
        // missing only ROL_CHANGE_GEO leaves box 7 and box 0 clear.
        for(int i=0;i<10;i++) {
            current=(Integer)perms[i].getTag();
            boolean isChecked = ParentList.canAllow(permissions, current);
            perms[i].setChecked(isChecked);
            if(i>0 && current!=ParentList.ROL_PAUSE_PLANNER) {//Omitir el primero (todos) y el permiso con valor 4
                if (allChecked && isChecked)
                    allChecked = true;
                else
                    allChecked = false;
            }
        }
        // Replaces what the loop gave box 0 from the ROL_ADMIN bit with the all-checked result.
        perms[0].setChecked(allChecked);


    }

    private void updateActivateMenu() {
        // Comprobar si este dispositivo esta bloqueado
        SettingsStore settingsStore=SettingsStore.getInstance(this);
        settingsStore.isLinkEnabled(PhoneList.SELECTED);
        // Hides the activate item whenever the menu exists; runs from onCreateOptionsMenu and
        // after a sync cancel.
        if(activateMenuItem != null) {
            activateMenuItem.setVisible(false);
        }
    }


    @Override
    public void onWaitDialogBackPressed() {
        finish();
    }



    /**
     * Muestra un cuadro de diálogo de confirmación para desenlazar con <code>uid</code>
     * @param singleParent La cantidad de hijos y de padres enlazados es 1
     * @param uid Uid del padre: si se espera eliminar un invitado, si es cadena vacía es el propio usuario
     */
    public void showUnlinkDialog(boolean singleParent,final String uid) {
        // An empty uid means unlinking the current user: the delete-user checkbox appears only
        // when singleParent is set, and an admin sees the remove-all message. A non-empty uid is
        // an admin removing another parent, so the checkbox is hidden and both texts are replaced.
        try{
            final Dialog dialog = new Dialog(OtherParentActivity.this);
            try{
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }catch(Exception e){
                Log.d("OtherParentActivity",Log.getStackTraceString(e));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Unlike the permissions dialog, back may dismiss this one, since closing it needs no
            // shared flag reset.
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_unlink);
            final TextView textMsg=(TextView)dialog.findViewById(R.id.txtConfirmMessage);
            final TextView textUser = (TextView)dialog.findViewById(R.id.txtDeleteUser);
            final CheckBox chkUser = (CheckBox)dialog.findViewById(R.id.chDeleteUser);
            //Mostrar opción de eliminar usuario
            if(uid.equals("")) {
                if (singleParent) {
                    textUser.setVisibility(View.VISIBLE);
                    chkUser.setVisibility(View.VISIBLE);
                } else {
                    textUser.setVisibility(View.GONE);
                    chkUser.setVisibility(View.GONE);
                }
                if (isAdmin)
                    textMsg.setText(getString(R.string.adminremoveall));

            }else{
                //Remover invitado
                textMsg.setText(getString(R.string.adminareyousureguardian));
                textUser.setText(getString(R.string.adminstop));
                chkUser.setVisibility(View.GONE);
            }

            final Button btnSi=(Button)dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant2(OtherParentActivity.this, btnSi);
            // singleParent is passed as UnlinkClickListener's showDeleteOption, which gates whether
            // the checkbox counts.
            btnSi.setOnClickListener(new UnlinkClickListener(this,dialog,singleParent,chkUser,uid));
            final Button btnNo=(Button)dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpansVariant(OtherParentActivity.this, btnNo);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception ignored){}
    }


    @Override
    public void finish() {
        super.finish();
        // Back, up and the reload callbacks all leave through this override, so they get the slide
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // call the super-class so it can do it's thing
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstanceOrRedirect may return null; then no layout, list or listeners are set up, and
        // only the intent below is handled.
        syncService = ChatSyncManager.getInstanceOrRedirect(this);
        dialogHelper = new WaitDialog2(this,this);
        if (syncService != null) {
            ImageCache.addListener(chatListener);
            SettingsStore settingsStore = SettingsStore.getInstance(this);

            setContentView(R.layout.activity_otherparent);
            progressHelper = new WaitDialog(this, this);
            titleView=ActionBarHelper.setupTopBar(null,this,getString(R.string.menuotherparents),helpListener);
            updateTitle();
            progressHelper = new WaitDialog(this, this);
            listView = (ListView) findViewById(R.id.listaParent);
            refreshLayout = findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setOnRefreshListener(this);

            options = new ArrayList<>();
            // options must exist before loadOptions fills it and before the adapter wraps it.
            loadOptions();
            this.adapter = new AdvancedOptionsAdapter(this, this.options);
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
        // The launch intent goes through the same handler as later intents, so a notification that
        // starts the screen is acted on.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_otherparent, menu);

        // Menu items are kept so updateActivateMenu can change them after a sync cancel.
        activateMenuItem = menu.findItem(R.id.mnuActivar);
        updateActivateMenu();
        updateMenuItem = menu.findItem(R.id.mnuUpdate);
        updateMenuItem.setVisible(true);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // ImageCache keeps listeners outside this activity, so the one added in onCreate is
            // removed here.
            ImageCache.removeListener(chatListener);
        }catch(Exception ignored){}
        try{
            progressHelper.release(true);
        }catch(Exception ignored){}
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int num, long l) {
        try{
            // num indexes the visible rows, and option.position maps back into the refetched full
            // list, so hidden rows cannot shift the index. The dialog opens in edit mode with the
            // parent's stored admin flags as starting permissions.
            AdvancedOtherParentOptions option=options.get(num);
            int realAdapterPos=option.position;
            SettingsStore settingsStore=SettingsStore.getInstance(this);
            ParentData parentData= new ParentList(this, PhoneList.SELECTED).getList().get(realAdapterPos);
            int status=option.getStatus();
            ParentAction parentAction=new ParentAction(settingsStore.getChildUid(PhoneList.SELECTED), PhoneList.SELECTED,parentData.email,parentData.uid,parentData.admin);
            openPermissions(parentAction, parentData.admin, false, option, status);
        }catch (Exception ignored){}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {


            // Notifications deliver a ParentAction under the key "tag": request code -10001 starts
            // an unlink, -10000 opens the link-request dialog, and any other code is ignored.
            Bundle data = intent.getExtras();
            if(data!=null && data.containsKey("tag")) {
                ParentAction childAction=data.getParcelable("tag");
                switch(childAction.getRequestCode()) {
                    case -10001:
                        handleUnlinkRequest(childAction);
                        break;
                    case -10000:
                        openPermissions(childAction, 0, true, null, 0);
                        break;
                }
            }
        }catch (Exception ignored){}

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.mnuActivar:
                // Once connected, locks or unlocks the child phone with the opposite of the item's
                // current check state.
                SyncUtils.runIfConnected(this, new SyncCallback() {
                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        ChildProfileSync.setChildLocked(PhoneList.SELECTED, !item.isChecked());
                    }
                });
                return true;
            case R.id.mnuUpdate:
                reloadParents();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sync callbacks, wait-dialog updates and the poll while hidden; onResume restores
        // all three.
        try{
            //Quitar de listeners
            syncService.removeListener(syncListener);
            isResumed=false;
            dialogHelper.dismiss(true);
        }catch (Exception ignored){}
        try {
            handler.removeCallbacks(pollTask);
        }catch (Exception ignored){}

    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Re-registers for sync status, shows the wait dialog if offline and restarts the
            // 5-second poll.
            isResumed=true;
            syncService.addListener(syncListener);
            ActionBarHelper.adjustActionBar(this);
            if(!NetworkMonitor.isNetworkConnected(this))
                dialogHelper.show();
            schedulePoll();
        }catch (Exception ignored){}

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onRefresh() {
        try {
            // The spinner is cleared by ReloadTask on a connectivity failure or by ReloadCallback
            // when the fetch ends.
            refreshLayout.setRefreshing(true);
            reloadParents();
        }catch(Exception e){
            progressHelper.release(true);
        }
    }





}
