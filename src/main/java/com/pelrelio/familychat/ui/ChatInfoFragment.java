/*
 * Shows the info screen for one chat or for the user's own profile: a round avatar with camera,
 * gallery, delete and rotate buttons, the display name, a one-row info list, and a members button
 * that either starts a new group or edits a group's members. setUserId picks the chat and sets the
 * flags that the avatar and control code read, and setMembers supplies the rows for the member
 * dialogs. onCreateView and onResume load the name, the info rows and the avatar. Each avatar
 * change ends in applyAvatar or a placeholder, followed by refreshControls, which rebuilds the
 * friend-chat and admin lists and the button states. Most exceptions are caught and dropped.
 */
package com.pelrelio.familychat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.model.InfoItem;
import com.pelrelio.familychat.service.ContactSync;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.familychat.service.ImageUploadCallback;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.UserSession;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields below are shared state. userId and the flags set in setUserId steer every avatar
 * call. avatarSet drives the delete and rotate buttons. friendChats and adminIds are rebuilt by
 * refreshControls and read by showNewGroupPicker, so the picker reflects the last refresh.
 */
public class ChatInfoFragment extends BaseChatFragment      {
    /**
     * These request codes let onActivityResult tell a camera capture from a gallery pick. The two
     * values must stay different, or both result branches would run on the same result.
     */
    private static final int CHATINFO_MEDIA_CAMERA_REQUEST_CODE = 1995;
    private static final int CHATINFO_MEDIA_FILE_REQUEST_CODE = 1994;

    /**
     * Created in onCreateView. infoAdapter keeps a reference to the infoItems list itself, so
     * refreshInfoItems clears and refills the same list that the adapter reads.
     */
    private RecyclerView infoRecycler;
    private InfoAdapter infoAdapter;

    // avatar
    ImageView avatarView;

    /**
     * These stay null until onCreateView finds them. rotateButton and membersButton may be absent
     * from the layout, so the code checks them for null before use. deleteButton, cameraButton and
     * galleryButton are used without a check.
     */
    ImageView galleryButton = null;
    ImageView cameraButton = null;
    ImageView deleteButton = null;
    ImageView rotateButton = null;
    ImageView membersButton = null;
    /**
     * Its tag is an Integer: 1 when a click should open the rename action, and 0 otherwise.
     * onCreateView starts it at 0, and refreshControls sets it from isOwnProfile.
     */
    TextView usernameView;

    /**
     * This is true after applyAvatar and false after setDefaultAvatar or a successful avatar
     * delete. refreshControls copies it into the enabled state of the delete and rotate buttons.
     */
    private boolean avatarSet = false;
    /**
     * An empty value means no chat has been chosen yet. loadMessages, rotateAvatar,
     * confirmClearAvatar and onActivityResult all do nothing while it is empty.
     */
    private String userId = "";
    /**
     * setUserId sets this when userId equals the session user's id. It switches the name source in
     * getDisplayName, the members-button tag and rule, and the username edit icon.
     */
    private boolean isOwnProfile = false;
    // Users' avatars live under avatar/, groups' under rooms/.
    private boolean isAvatar = true;
    /**
     * loadMessages passes this to ImageCache.getDrawable and then clears it. Only the first load
     * after setUserId passes true; later loads pass false until setUserId runs again.
     */
    private boolean avatarPending = true;

    /**
     * Backs the info RecyclerView. refreshInfoItems clears it and refills it with a single name
     * row.
     */
    private List<InfoItem> infoItems = new ArrayList<>();
    /**
     * Source rows for showMembersDialog, copied in by setMembers. An empty list gives a member
     * dialog with no rows, so its OK button can send nothing.
     */
    private ArrayList<ChatMember> members = new ArrayList<>();
    /**
     * Friend chats that have a non-empty stored chat name. The list is rebuilt on each
     * refreshControls run and is used only to derive adminIds.
     */
    private ArrayList<ChatContact> friendChats = new ArrayList<>();
    /**
     * Ids offered by showNewGroupPicker and counted by refreshControls for the own-profile
     * members-button rule. The list is recomputed from friendChats on every refreshControls run.
     */
    private ArrayList<String> adminIds = new ArrayList<>();

    /**
     * Posts its work to the UI thread, where it rebuilds friendChats and adminIds and then sets
     * the button states. adminIds starts as the ids of admin chats of kind 0 and then loses
     * cs.getChildUid(owner) for each admin chat of kind 1. Example: admin chats A and B of kind 0,
     * plus admin group G of kind 1 whose owner maps to B, give adminIds [A]. A loadedMembers value
     * of true hides the members button whatever the other flags say.
     */
    private void refreshControls(boolean loadedMembers) {
        try {
            // getActivity() is null once the fragment is detached; the NullPointerException then
            // lands in the outer catch and nothing is refreshed. When called on the UI thread,
            // runOnUiThread runs the action at once rather than queuing it.
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SettingsStore cs = SettingsStore.getInstance(getContext());
                                ChatDatabase cdb = ChatDatabase.getInstance(getContext());
                                FriendChatService cfs = FriendChatService.getInstance(getContext());
                                // Without a service instance, friendChats keeps whatever the last
                                // run left in it, and adminIds is rebuilt from that old list.
                                if (cfs != null) {
                                    ArrayList<ChatContact> fcl = cfs.getChats();
                                    friendChats.clear();
                                    for (ChatContact fc : fcl) {
                                        String friendName = cdb.getChatName(fc.id);
                                        // getChatName must return a non-null string here, since
                                        // equals is called on it. Chats whose stored name is empty
                                        // are left out of friendChats and so can never become
                                        // admin ids.
                                        if (!friendName.equals("")) {
                                            friendChats.add(fc);
                                        }
                                    }
                                }

                                // Cleared first so that repeated refreshes do not add the same id
                                // twice.
                                adminIds.clear();
                                for (ChatContact fc : friendChats) {
                                    // Only chats with the admin flag and kind 0 become starting
                                    // candidates. Admin chats of kind 1 are handled in the second
                                    // pass.
                                    if (fc.admin && fc.kind == 0) {
                                        adminIds.add(fc.id);
                                    }
                                }
                                // This pass must follow the one above, because it removes ids that
                                // the first pass added. indexOf and remove take out only the first
                                // matching entry.
                                for (ChatContact fc : friendChats) {
                                    if (fc.admin && fc.kind == 1) {
                                        String chatOwner = cdb.getChatOwner(fc.id);
                                        if (!chatOwner.equals("")) {
                                            // The owner is mapped through getChildUid before the
                                            // lookup, so adminIds is matched against the mapped
                                            // id, not the owner id. A mapped id that is not in the
                                            // list removes nothing.
                                            String child = cs.getChildUid(chatOwner);
                                            int pos = adminIds.indexOf(child);
                                            if (pos >= 0) {
                                                adminIds.remove(pos);
                                            }
                                        }
                                    }
                                }

                                // Read only by the own-profile part of the members-button rule
                                // below.
                                boolean hasAdmins = adminIds.size() > 0;

                                // deleteButton has no null check. A run before onCreateView has
                                // found it throws here, and the empty catch skips every step
                                // below, including the members button and username setup.
                                deleteButton.setEnabled(avatarSet);

                                if (rotateButton != null) {
                                    rotateButton.setEnabled(avatarSet);
                                }

                                // Tag 1 on the own profile makes a click open showNewGroupPicker.
                                // Tag 0, used for any other chat, opens showRemoveMembersDialog.
                                if (membersButton != null) {
                                    // tag the members button
                                    membersButton.setTag(isOwnProfile ? 1 : 0);

                                    // The button is visible for any chat but the own profile. For
                                    // the own profile it is visible only while at least one admin
                                    // id is left. Once a group has been created (loadedMembers
                                    // true), it is hidden regardless.
                                    boolean enableMembersButton = ((hasAdmins && isOwnProfile) || !isOwnProfile);

                                    // hide members button
                                    if(loadedMembers) {
                                        // Only the success path in createGroupChat passes true.
                                        membersButton.setVisibility(View.GONE);
                                    }else {
                                        // Example: on the own profile with adminIds empty,
                                        // enableMembersButton is false and the button is gone. On
                                        // any other chat it is true and the button shows.
                                        membersButton.setVisibility(enableMembersButton ? View.VISIBLE : View.GONE);
                                    }
                                }

                                // Only chats other than the own profile get the edit icon and
                                // tag 1, and the username click listener requires tag 1 before it
                                // calls handleMenuAction.
                                if (isOwnProfile) {
                                    usernameView.setCompoundDrawablePadding(0);
                                    usernameView.setCompoundDrawables(null, null, null, null);
                                    usernameView.setTag((Integer)0);
                                }
                                else {
                                    // Ten dp of space between the edit icon and the name,
                                    // converted to pixels for this screen's density.
                                    int padding = ImageUtils.dpToPx(10.0F, getActivity());
                                    usernameView.setCompoundDrawablePadding(padding);
                                    // setCompoundDrawablesWithIntrinsicBounds sizes the icon from
                                    // the drawable's own bounds. The own-profile branch above
                                    // clears all four drawables instead.
                                    usernameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable (R.drawable.ic_edit_white_24dp), null, null, null);
                                    usernameView.setTag((Integer)1);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
            );
        } catch (Exception ex) {
        }
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }

    };

    /**
     * Builds a single-choice dialog from adminIds. Each row keeps the admin id but shows the name
     * found through cs.getChildUidReverse and getChildName. OK stays disabled until a row is
     * tapped, and then passes the chosen id to promptGroupName. adminIds must already be filled by
     * refreshControls, or the list is empty.
     */
    private void showNewGroupPicker() {
        try {
            SettingsStore cs = SettingsStore.getInstance(getContext());
            final Dialog dialog = new Dialog(getActivity());
            // Android requires requestWindowFeature before setContentView; calling it after the
            // content has been set throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_chat_members);
            TextView txtTitulo = (TextView) dialog.findViewById(R.id.chatMembersTitle);
            txtTitulo.setText(getResources().getString(R.string.chatnewgroup));

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(getContext(), btnCancel);

            final Button btnOK = (Button) dialog.findViewById(R.id.btnOk);
            // Disabled until the first row tap, so OK cannot run with nothing chosen.
            btnOK.setEnabled(false);
            ButtonSpans.applyOkPressedSpans(getContext(), btnOK);

            // add members to enter group
            ArrayList<ChatMember> chatMembers = new ArrayList<>();

            for (String a : adminIds) {
                String child = cs.getChildUidReverse(a);
                final String childName = cs.getChildName(child);
                // Each row starts as type 0 and unchecked, so the list opens with no selection.
                chatMembers.add(new ChatMember(a, childName, 0, false));
            }

            // The adapter holds the chatMembers list, so setting checked on those objects and
            // notifying the adapter redraws the rows.
            final ChatMemberAdapter adapter = new ChatMemberAdapter(getActivity(), chatMembers);
            ListView list = (ListView) dialog.findViewById(R.id.listaOpc);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                            int position, long id) {
                    try {
                        // Radio behaviour: the tapped row becomes checked and every other row
                        // unchecked. Example: with rows 0 to 2, a tap on row 1 gives false, true,
                        // false.
                        for (int i = 0;i < chatMembers.size();i++) {
                            ChatMember m = chatMembers.get(i);
                            m.checked = (i == position);
                        }
                        adapter.notifyDataSetChanged();
                        // Any tap enables OK, and nothing in this dialog disables it again.
                        btnOK.setEnabled(true);
                    } catch (Exception ex) {
                    }
                }
            });
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // get selected member
                        String selected = "";
                        // At most one row is checked after the item listener runs, so the first
                        // checked row found is the choice.
                        for (int i = 0;i < chatMembers.size();i++) {
                            ChatMember m = chatMembers.get(i);
                            if (m.checked) {
                                selected = m.id;
                                break;
                            }
                        }
                        // An empty id means no row was chosen. The dialog still closes below
                        // without asking for a group name.
                        if (!selected.equals("")) {
                            promptGroupName(selected);
                        }
                        dialog.dismiss();
                    } catch (Exception ex) {
                    }

                }
            });
            // The cancel button may be absent from the layout. In that case the dialog closes only
            // through OK, because setCancelable(false) below blocks the back key and outside taps.
            if(btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {
                        }

                    }
                });
            }
            dialog.setCancelable(false);
            dialog.show();
            // Set after show(): the window takes the full screen width, and its height follows the
            // content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // This listener runs only if something calls cancel() on the dialog, since
            // setCancelable(false) stops the back key and outside taps from cancelling it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                    }

                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * Asks for the new group's name. OK trims the input and, when it is not empty, calls
     * createGroupChat with the same targetId and then closes. An empty name leaves the dialog
     * open. Unlike the member dialogs, this one can be cancelled with the back key.
     */
    private void promptGroupName(final String targetId)  {
        try {
            final Dialog dialog = new Dialog(getActivity());
            try {
                // Failures here are only logged, so the dialog still opens with its default
                // background.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                Log.d("UserProfileFragment", Log.getStackTraceString (ex));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_username);
            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setVisibility(View.GONE);

            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.nombre);

            final EditText edtNewName = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            try {
                edtNewName.setText("");
            } catch (Exception ex) {
                Log.d("UserProfileFragment", Log.getStackTraceString (ex));
            }

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant(getActivity(),btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newName = edtNewName.getText().toString().trim();
                    // matches("") is true only for the empty string, and the text is trimmed
                    // first, so a name made only of spaces is refused. Example: "  " trims to ""
                    // and nothing happens.
                    if (!newName.matches("")) {
                        // createGroupChat opens the member dialog; this name dialog is dismissed
                        // right after.
                        createGroupChat(targetId, newName);
                        dialog.dismiss();
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(getActivity(),btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    /**
     * targetId and the current user start checked and fixed, so they cannot be removed in the
     * member dialog. The group is created for cs.getChildUidReverse(targetId), not for targetId itself.
     */
    private void createGroupChat(String targetId, final String groupName) {
        try {
            SettingsStore cs = SettingsStore.getInstance(getContext());
            // Computed before the member dialog opens and captured by the callback below. The
            // group is created for this mapped id, while targetId itself is only preselected as a
            // member.
            final String childUid = cs.getChildUidReverse(targetId);

            // preselect the target and the current user
            ArrayList<String> fixedIds = new ArrayList<>();
            ArrayList<String> checkedIds = new ArrayList<>();
            // Both lists hold the same two ids, so those rows start checked and cannot be
            // unchecked. With memberRequired true, OK can be pressed at once with just them,
            // provided both ids exist in this.members.
            fixedIds.add(targetId);
            fixedIds.add(UserSession.getUserId());
            checkedIds.add(targetId);
            checkedIds.add(UserSession.getUserId());

            // add group members
            showMembersDialog(getContext().getResources().getString(R.string.chatnewmembers), true, fixedIds, checkedIds, new GroupDialogCallback() {
                @Override
                public void onSelected(final Dialog dialog, ArrayList<String> selectedMembers) {
                    try  {
                        // Captured when OK is pressed. showMembersDialog has already called
                        // showLoading, so both callbacks below dismiss the loading state through
                        // this reference.
                        final MainChatActivity activity = (MainChatActivity)getActivity();
                        CloudCalls.createChatGroup(
                                getContext(), groupName, childUid, selectedMembers,
                                new CloudCalls.ResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        try {
                                            activity.dismissLoading();
                                            dialog.dismiss();

                                            // getActivity() may be null by the time the result
                                            // arrives; the catch then skips the refresh, while the
                                            // loading state and the dialog are already closed.
                                            getActivity().runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      try {
                                                          // Passing true hides the members button now that a
                                                          // group has been created.
                                                          refreshControls(true);
                                                      } catch (Exception ex) {
                                                      }
                                                  }
                                              }
                                            );

                                        } catch (Exception ex) {
                                        }
                                    }
                                    @Override
                                    public void onFailure() {
                                        try {
                                            activity.dismissLoading();
                                            dialog.dismiss();
                                            // On failure the member dialog also closes, and
                                            // loadMessages reloads the avatar and reruns
                                            // refreshControls(false), so the members button goes
                                            // back to the normal rule.
                                            loadMessages();

                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                        );
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * The own profile shows the own name; other chats show the stored chat name for userId.
     */
    private String getDisplayName() {
        ChatDatabase cdb = ChatDatabase.getInstance(getContext());
        if(isOwnProfile) {
            return cdb.getOwnName();
        }
        else {
            return cdb.getChatName(userId);
        }
    }

    /**
     * Returns the cached avatar bitmap for userId, or null. The result is null when userId is
     * empty, when no drawable is cached, or when the drawable is not a BitmapDrawable, because the
     * ClassCastException is caught. It passes false as the last argument, while the refresh calls
     * after uploads pass true.
     */
    private Bitmap loadAvatarBitmap()  {
        try {
            final String id = userId;
            if(!id.equals("")) {
                Drawable d = ImageCache.getDrawable(getContext(),id, isAvatar, false);
                if(d != null) {
                    return ((BitmapDrawable)d).getBitmap();
                }
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * fixedIds holds the ids that can never be unchecked, not the admin list built by
     * refreshControls. memberIds gives the rows checked at start, and memberRequired only decides
     * whether OK starts enabled. Rows come from this.members, so an id in memberIds or fixedIds
     * that is not in this.members gets no row and is never sent.
     */
    private void showMembersDialog(final String title, final boolean memberRequired, final ArrayList<String> fixedIds, final ArrayList<String> memberIds, final GroupDialogCallback dialogCallback) {
        // checkedIds records the rows that are checked when the dialog opens. The item listener
        // compares the current checks against it to decide whether OK is enabled.
        try {
            ArrayList<String> checkedIds = new ArrayList<>();

            // create dialog
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_chat_members);

            TextView txtTitulo = (TextView) dialog.findViewById(R.id.chatMembersTitle);
            txtTitulo.setText(title);

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(getContext(),btnCancel);
            Button btnOK = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkPressedSpans(getContext(),btnOK);
            if(btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {
                        }

                    }
                });
            }

            dialog.setCancelable(false);
            final ArrayList<ChatMember> chatMembers = new ArrayList<>();

            // Each row is a new ChatMember, so toggling checked in the dialog never touches
            // this.members. Example: members A, B and C with memberIds [B] start as unchecked,
            // checked, unchecked, and checkedIds becomes [B].
            for(ChatMember a : this.members) {
                boolean checked = (memberIds.indexOf(a.id) >= 0);
                chatMembers.add(new ChatMember(a.id, a.name, a.type, checked));
                if(checked) {
                    checkedIds.add(a.id);
                }
            }
            // The item listener edits this same chatMembers list, and the OK handler reads it.
            final ChatMemberAdapter adapter2 = new ChatMemberAdapter(getActivity(), chatMembers);

            ListView list = (ListView) dialog.findViewById(R.id.listaOpc);
            list.setAdapter(adapter2);

            if(btnOK != null) {
                // A memberRequired value of true enables OK at once. False keeps it off until the
                // checks differ from the starting set.
                btnOK.setEnabled(memberRequired);
                btnOK.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The host must be a MainChatActivity. With any other type the
                                    // cast throws, and the outer catch drops the click.
                                    MainChatActivity activity = (MainChatActivity) getActivity();
                                    try {
                                        // Loading is shown before the callback runs. The callbacks
                                        // in createGroupChat and showRemoveMembersDialog dismiss
                                        // it, and so does the catch below.
                                        activity.showLoading();
                                        ArrayList<String> newMembers = new ArrayList<>();

                                        for (int i = 0; i < chatMembers.size(); i++) {
                                            ChatMember m = chatMembers.get(i);
                                            if(m.checked) {
                                                newMembers.add(m.id);
                                            }
                                        }
                                        // With nothing checked, the dialog closes and the callback
                                        // is not called.
                                        if(newMembers.size() > 0) {
                                            dialogCallback.onSelected(dialog, newMembers);
                                        }
                                        else {
                                            dialog.dismiss();
                                        }
                                    } catch(Exception ex) {
                                        // Any exception while collecting ids or inside the
                                        // callback closes the dialog and hides the loading state.
                                        dialog.dismiss();
                                        activity.dismissLoading();
                                    }

                                } catch (Exception ex) {
                                }
                            }
                        }
                );
            }
            list.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long id) {
                            try {
                                ArrayList<String> newChecks = new ArrayList<>();
                                // newChecks collects, in row order, the ids that are checked after
                                // this tap.
                                for(int i = 0;i < chatMembers.size();i++) {
                                    ChatMember m = chatMembers.get(i);
                                    if(i == position) {
                                        // fixed members stay checked, others toggle
                                        boolean fixed = (fixedIds.indexOf(m.id) >= 0);
                                        // The toggle works like this: a checked row that is not
                                        // fixed becomes unchecked; a checked fixed row stays
                                        // checked; an unchecked row becomes checked.
                                        m.checked = !(m.checked && !fixed);
                                    }
                                    if(m.checked){
                                        newChecks.add(m.id);
                                    }
                                }
                                adapter2.notifyDataSetChanged();
                                // If the sizes differ, the set has changed and OK is enabled. With
                                // equal sizes, each starting id is removed from newChecks, and
                                // anything left is a new id. Example: start [A, B] and now [A, C]
                                // leaves [C], so OK is on. Toggling C on and off again leaves [],
                                // so OK is off.
                                if(newChecks.size() != checkedIds.size()) {
                                    btnOK.setEnabled(true);
                                }
                                else {
                                    for(String c : checkedIds) {
                                        int pos = newChecks.indexOf(c);
                                        if(pos >= 0) {
                                            newChecks.remove(pos);
                                        }
                                    }
                                    btnOK.setEnabled((newChecks.size() != 0));
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
            );

            dialog.show();
            // Set after show(): the window takes the full screen width, and its height follows the
            // content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * Rotates the cached avatar a quarter turn and rebuilds it through the same prepare, encode
     * and 128 by 128 decode steps used for new photos, then uploads it. Only a successful upload
     * refreshes the cache and the view; a failure leaves the shown avatar as it was. Without a
     * cached bitmap nothing happens.
     */
    private void rotateAvatar() {
        try {
            final String id = userId;
            if(!id.equals("")) {
                Bitmap source = loadAvatarBitmap();
                if(source != null) {
                    Matrix matrix = new Matrix();
                    // postRotate(-90) is a quarter turn counter-clockwise, since positive angles
                    // turn clockwise in Android's y-down screen coordinates.
                    matrix.postRotate(-90);
                    Bitmap bmpResized = Bitmap.createScaledBitmap(source, source.getWidth(), source.getHeight(), true);
                    // Rotating by 90 degrees swaps width and height, so a 200 by 100 bitmap comes
                    // out 100 by 200.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmpResized, 0, 0, bmpResized.getWidth(), bmpResized.getHeight(), matrix, true);
                    Bitmap currentAvatar = ImageUtils.prepareAvatar(rotatedBitmap);
                    // The same pipeline as in onActivityResult: prepareAvatar, encode, then
                    // decodeScaled with the current size and a 128 by 128 target. forCache is
                    // final because the upload callback applies it.
                    final Bitmap forCache = ImageUtils.decodeScaled(ImageUtils.encode(currentAvatar), currentAvatar.getWidth(), currentAvatar.getHeight(), 128, 128);

                    ImageCache.uploadImage(
                            id, isAvatar, forCache,
                            new ImageUploadCallback() {
                                @Override
                                public void onSuccess() {
                                    // Calls getDrawable with true after the upload and ignores the
                                    // result. The view then shows the new bitmap straight from
                                    // forCache.
                                    ImageCache.getDrawable(getContext(), id, isAvatar, true);
                                    try {
                                        applyAvatar(forCache);
                                    } catch (Exception ex) {
                                    }
                                }
                                @Override
                                public boolean onFailure() {
                                    return false;
                                }
                            }
                    );
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Opens the member dialog for the current group. Rows present in the stored member list start
     * checked, and the owner's mapped child uid and the session user are fixed. A chat without a
     * stored owner gets no dialog. OK starts disabled because memberRequired is false, and is
     * enabled only once the checks differ from the stored members.
     */
    private void showRemoveMembersDialog()  {
        SettingsStore cs = SettingsStore.getInstance(getContext());
        ChatDatabase cdb = ChatDatabase.getInstance(getContext());

        // get current members
        ArrayList<String> currentMembers = cdb.getChatMembers(userId);

        final ArrayList<String> fixedIds = new ArrayList<>();
        final String ownerId = cdb.getChatOwner(userId);
        // getChatOwner must return a non-null string here, because equals is called on it.
        if (!ownerId.equals("")) {
            fixedIds.add(cs.getChildUid(ownerId));
            fixedIds.add(UserSession.getUserId());

            // change members of the group
            showMembersDialog(
                    "", false, fixedIds, currentMembers,
                    new GroupDialogCallback() {
                        @Override
                        public void onSelected(final Dialog dialog, ArrayList<String> newMembers) {
                            try  {
                                final MainChatActivity activity = (MainChatActivity)getActivity();

                                // On success both the dialog and the loading state close. On
                                // failure only the loading state closes, so the dialog stays open
                                // with the user's choices still checked.
                                CloudCalls.editChatGroup(
                                        getContext(), "", ownerId, newMembers,
                                        new CloudCalls.ResultCallback() {
                                            @Override
                                            public void onSuccess() {
                                                try {
                                                    dialog.dismiss();
                                                    // hide loading
                                                    activity.dismissLoading();
                                                } catch (Exception ex) {
                                                }
                                            }
                                            @Override
                                            public void onFailure() {
                                                try {
                                                    // hide loading
                                                    activity.dismissLoading();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                );
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows the bundled placeholder at the same 128 dp size and with the same border as
     * applyAvatar, and marks that no avatar is set. It then refreshes the buttons, so delete and
     * rotate turn off.
     */
    private void setDefaultAvatar() {
        try {
            avatarSet = false;

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
            int borderColor = getResources().getColor(R.color.colorAccent2);
            int imageBorder = (int)getContext().getResources().getDimension(R.dimen.avatar_circle);
            // 128 dp converted to pixels for this screen's density, so the avatar keeps the same
            // physical size on different screens.
            int avatarSize = ImageUtils.dpToPx(128.0F, getContext());
            Bitmap circularImage = ImageUtils.resize(icon, avatarSize, avatarSize);
            Bitmap bitmapWithBorder = ImageUtils.addBorder(getContext(), circularImage, borderColor, imageBorder);

            avatarView.setImageBitmap(bitmapWithBorder);
            refreshControls(false);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Draws the given bitmap resized to 128 dp with the accent border and marks an avatar as set.
     * It then calls refreshControls, which enables delete and rotate.
     */
    private void applyAvatar(Bitmap bmp) {
        try {
            avatarSet = true;

            int borderColor = getResources().getColor(R.color.colorAccent2);
            int imageBorder = (int)getContext().getResources().getDimension(R.dimen.avatar_circle);
            int avatarSize = ImageUtils.dpToPx(128.0F, getContext());
            Bitmap circularImage = ImageUtils.resize(bmp, avatarSize, avatarSize);
            Bitmap bitmapWithBorder = ImageUtils.addBorder(getContext(), circularImage, borderColor, imageBorder);

            avatarView.setImageBitmap(bitmapWithBorder);
            refreshControls(false);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each return to the fragment reloads the title, menu items, name, info rows and avatar, so
     * the screen follows the current database and cache values.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The host must be a MainChatActivity. Any other type throws ClassCastException, and
            // the catch skips the rest of the refresh.
            MainChatActivity mma = (MainChatActivity)getActivity();
            mma.setChatTitle(getDisplayName());
            mma.updateMenuItems();

            usernameView.setText(getDisplayName());
            refreshInfoItems();
            loadMessages();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Overrides the base class hook to reload the avatar. The cached drawable is shown unless it
     * is missing or ImageCache.isStale reports it, and in either case the placeholder is drawn
     * instead. Example: a cached drawable that isStale flags still gives the placeholder. On an
     * exception the method falls back to setDefaultAvatar.
     */
    @Override
    public void loadMessages() {
        try {
            final String id = userId;
            if(!id.equals("")) {
                Resources res = getResources();
                Drawable d = ImageCache.getDrawable(getContext(),id,isAvatar, avatarPending);
                // Cleared right after the first load, so later calls pass false.
                avatarPending = false;
                boolean missing = ImageCache.isStale(getContext(),id);
                applyAvatar(((d != null && !missing) ? ((BitmapDrawable)d).getBitmap() : BitmapFactory.decodeResource(res, R.drawable.vacio)));

                // applyAvatar has already called refreshControls(false); this call posts the same
                // refresh a second time.
                refreshControls(false);
            }
        } catch (Exception ex) {
            try {
                setDefaultAvatar();
                refreshControls(false);
            }
            catch (Exception ex2) {
            }
        }
    }
    /**
     * Asks for confirmation, then starts a camera app with ACTION_IMAGE_CAPTURE. The result comes
     * back to onActivityResult under the camera request code. Without EXTRA_OUTPUT, a camera app
     * returns only a small bitmap in the data extra.
     */
    public void takeAvatarPhoto() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.avatar));
            builder.setMessage(getString(R.string.avatarchange));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try  {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // This extra asks for the front lens. The result handling below does not
                        // depend on whether the camera app honours it.
                        cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        // When no app can take the picture, nothing starts, but the dialog still
                        // closes.
                        if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, CHATINFO_MEDIA_CAMERA_REQUEST_CODE);
                        }
                    }
                    catch (Exception ex) {
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        catch (Exception ex) {
        }
    }
    /**
     * Asks for confirmation, then opens a chooser for ACTION_PICK on any image type. The chosen
     * item's uri returns to onActivityResult under the file request code.
     */
    public void pickAvatarFromGallery() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.avatar));
            builder.setMessage(getString(R.string.avatarchange));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)),CHATINFO_MEDIA_FILE_REQUEST_CODE);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        catch (Exception ex) {
        }
    }
    /**
     * id and avatar are captured now, so the delete callback acts on this chat even if setUserId
     * changes in the meantime.
     */
    public void confirmClearAvatar() {
        try {
            final String id = userId;
            final boolean avatar = isAvatar;
            if(!id.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.avatar));
                builder.setMessage(getString(R.string.avatarclear));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog closes before the delete request is sent; the view
                        // changes only in onSuccess.
                        dialog.dismiss();
                        ImageCache.deleteImage(id, avatar, new ImageUploadCallback() {
                            @Override
                            public void onSuccess() {
                                Context c = getContext();
                                // Refreshes the cache entry for the deleted image, then shows the
                                // placeholder through toRoundDrawable rather than the bordered
                                // path that setDefaultAvatar uses.
                                ImageCache.getDrawable(c,id,avatar,true);
                                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
                                avatarView.setImageDrawable(ImageUtils.toRoundDrawable(getContext(),bmp));
                                // Clearing the flag lets the refreshControls call that follows
                                // turn delete and rotate off.
                                avatarSet = false;
                                refreshControls(false);
                            }
                            @Override
                            public boolean onFailure() {
                                return false;
                            }
                        });
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * userId is captured before the branches, and each upload callback uses that copy. A cancelled
     * pick, or any result code other than RESULT_OK, does nothing. Both branches run the image
     * through prepareAvatar, encode and a 128 by 128 decode before ImageCache.uploadImage, and
     * only a successful upload refreshes the cache and calls applyAvatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            final String id = userId;
            if(!id.equals("")) {
                if (requestCode == CHATINFO_MEDIA_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns the photo as a Bitmap
                        // under the data extra. A missing extras bundle throws here, and the
                        // exception is printed.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        Bitmap currentAvatar = ImageUtils.prepareAvatar(photo);
                        final Bitmap forCache = ImageUtils.decodeScaled(ImageUtils.encode(currentAvatar), currentAvatar.getWidth(), currentAvatar.getHeight(), 128, 128);

                        ImageCache.uploadImage(
                                id, isAvatar, forCache,
                                new ImageUploadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ImageCache.getDrawable(getContext(), id, isAvatar, true);
                                        try {
                                            applyAvatar(forCache);
                                        } catch (Exception ex) {
                                        }
                                    }
                                    @Override
                                    public boolean onFailure() {
                                        return false;
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (requestCode == CHATINFO_MEDIA_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK with no intent ends the whole method here.
                    if (data == null) {
                        return;
                    }
                    try {
                        // The uri from the picker is read through the ContentResolver.
                        // decodeStream returns null for data it cannot decode.
                        InputStream inputStream = getContext().getContentResolver().openInputStream(data.getData());
                        Bitmap bitmap = ImageUtils.prepareAvatar(BitmapFactory.decodeStream(inputStream));
                        final Bitmap forCache = ImageUtils.decodeScaled(ImageUtils.encode(bitmap), bitmap.getWidth(), bitmap.getHeight(), 128, 128);
                        ImageCache.uploadImage(
                                id, isAvatar, forCache,
                                new ImageUploadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ImageCache.getDrawable(getContext(), id, isAvatar, true);
                                        try {
                                            applyAvatar(forCache);
                                        } catch (Exception ex) {
                                        }
                                    }
                                    @Override
                                    public boolean onFailure() {
                                        return false;
                                    }
                                }
                        );
                    } catch (FileNotFoundException e) {
                        // Only a missing file is caught here; any other exception goes to the
                        // outer catch and is dropped.
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Copies the references into the existing list. The same ChatMember objects are shared with
     * the caller, but later changes to the caller's list are not seen. A null argument leaves the
     * list empty, because clear runs before the loop throws.
     */
    public void setMembers(ArrayList<ChatMember> members) {
        try {
            this.members.clear();
            for(ChatMember a : members) {
                this.members.add(a);
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Updates only when the renamed chat is the one shown here.
     */
    public void updateDisplayName(String chatId, String displayName) {
        try {
            if(this.userId.equals(chatId)) {
                usernameView.setText(displayName);
                ((MainChatActivity) getActivity()).setChatTitle(displayName);
            }
        }
        catch (Exception ex) {
        }
    }
    /**
     * userId must not be null, because equals is called on it here. isOwnProfile is true only when the
     * id is the session user's own id, which also makes getDisplayName use the own name. Resetting
     * avatarPending makes the next loadMessages pass true to ImageCache.getDrawable.
     */
    public void setUserId (String userId) {
        // Only stores the id and the derived flags. Nothing is reloaded until loadMessages or
        // onResume runs.
        this.userId = userId;
        isOwnProfile = userId.equals(UserSession.getUserId());
        ChatContact contact = ChatDatabase.getInstance(getActivity()).getContact(userId);
        // No stored contact, or a contact of kind 0, means a user avatar. Example: a contact of
        // kind 1 sets isAvatar to false.
        isAvatar = contact == null || contact.kind == 0;
        avatarPending = true;
    }

    /**
     * Inflates the layout, wires the avatar, name and button listeners, fills the info list and
     * loads the avatar. When userId is set, loadMessages runs before the buttons are found. Since
     * this is the UI thread, its refreshControls runs at once and stops at deleteButton, so the
     * refreshControls(false) at the end is the call that actually sets up the buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // initialize chat database
        ChatDatabase cdb = ChatDatabase.getInstance(getContext());

        // show information form
        rootView = inflater.inflate(R.layout.chat_fragment_info,container,false);

        // set avatar
        avatarView = (ImageView)rootView.findViewById(R.id.img_avatar);
        avatarView.setOnClickListener(avatarClickListener);

        // set user name
        usernameView = (TextView)rootView.findViewById(R.id.tv_username);
        // Tag 0 ignores username clicks until refreshControls sets 1 for a chat that is not the
        // own profile.
        usernameView.setTag((Integer)0);
        usernameView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxes the Integer tag. Only tag 1 calls handleMenuAction with userId and
                    // action 4.
                    int tag = (int)usernameView.getTag();
                    if(tag == 1) {
                        try {
                            ((MainChatActivity) getActivity()).handleMenuAction(userId, 4);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        );

        // add information items
        refreshInfoItems();
        loadMessages();
        usernameView.setText(getDisplayName());

        // create recycler view
        infoRecycler = (RecyclerView) rootView.findViewById(R.id.info_recycler_view);
        // The adapter reads infoItems, which refreshInfoItems above has already filled, so the
        // first bind shows the name row.
        infoAdapter = new InfoAdapter(infoItems);
        RecyclerView.LayoutManager infoLayoutManager = new LinearLayoutManager(getActivity());
        infoRecycler.setLayoutManager(infoLayoutManager);

        // set recycler animator
        infoRecycler.setItemAnimator(new DefaultItemAnimator());
        infoRecycler.setAdapter(infoAdapter);

        // show menu contents
        LinearLayoutCompat baseLayout = (LinearLayoutCompat)rootView.findViewById(R.id.baseProfileMenu);
        baseLayout.setVisibility(View.VISIBLE);

        cameraButton = (ImageView)rootView.findViewById(R.id.imgCamera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeAvatarPhoto();
            }
        });

        galleryButton = (ImageView)rootView.findViewById(R.id.imgGalery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatarFromGallery();
            }
        });

        deleteButton = (ImageView)rootView.findViewById(R.id.imgDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearAvatar();
            }
        });

        rotateButton = (ImageView)rootView.findViewById(R.id.imgRotate);
        if(rotateButton != null) {
            rotateButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rotateAvatar();
                        }
                    }
            );
        }

        membersButton = (ImageView)rootView.findViewById(R.id.imgMembers);
        if(membersButton != null) {
            membersButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A missing tag unboxes to a NullPointerException, caught below.
                                // refreshControls is what sets the tag.
                                int tag = (int)membersButton.getTag();
                                if(tag != 0) {
                                    showNewGroupPicker();
                                }
                                else {
                                    showRemoveMembersDialog();
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
            );
        }

        // refresh controls
        refreshControls(false);

        return rootView;
    }

    /**
     * Rebuilds the list with one row, labelled with the nombre string and holding the current
     * display name. getString throws when the fragment is not attached, and the catch then leaves
     * the list empty.
     */
    public void refreshInfoItems() {
        try {
            // clear list
            infoItems.clear();

            InfoItem nameItem = new InfoItem(getString(R.string.nombre), getDisplayName(), R.mipmap.ic_account_box);
            infoItems.add(nameItem);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Binds InfoItem rows into title, detail and icon views. Only the row whose label equals the
     * nombre string opens the rename dialog.
     */
    public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoViewHolder> {
        private List<InfoItem> items;

        public InfoAdapter(List<InfoItem> settingsList) {
            // Keeps the caller's list itself rather than a copy, so the fragment's refills show up
            // on the next bind.
            items = settingsList;
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_info_item_layout, parent, false);

            return new InfoViewHolder(itemView);
        }

        /**
         * Sends the new name through ContactSync.updateUserName. On success the header text is set
         * to the new name and the info rows are rebuilt. A failure changes nothing on screen.
         */
        private void changeUsername(final String newName) {
            try {
                ContactSync.updateUserName(
                    newName,
                    new ImageUploadCallback() {
                        @Override
                        public void onSuccess() {
                            usernameView.setText(newName);
                            refreshInfoItems();
                        }
                        @Override
                        public boolean onFailure() {
                            return false;
                        }
                    }
                );
            }
            catch (Exception ex) {
            }
        }
        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            try {
                ChatDatabase cdb = ChatDatabase.getInstance(holder.itemView.getContext());
                // Rows are matched by label text, not by position, when deciding whether to open
                // the rename dialog.
                final InfoItem item = items.get(position);

                holder.titleView.setText(item.getLabel());
                holder.detailView.setText(item.getValue());

                holder.iconView.setImageResource(item.getIcon());

                // set click listener to edit user name
                ((RelativeLayout)holder.titleView.getParent()).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if(item.getLabel().equals(getString(R.string.nombre))) {
                                        LayoutInflater inflater = getLayoutInflater();
                                        View layout = inflater.inflate(R.layout.dialog_edit_username, null);
                                        final EditText editText = (EditText) layout.findViewById(R.id.edit_username);
                                        // Read when the row is tapped, so the dialog starts from
                                        // the display name at that moment.
                                        final String currentName = getDisplayName();
                                        editText.setText(currentName);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Edit username");
                                        builder.setView(layout);
                                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String newUsername = editText.getText().toString();
                                                // The names are compared without trimming, so "abc"
                                                // against "abc " counts as a change and is sent.
                                                if(!currentName.equals(newUsername)) {
                                                    changeUsername(newUsername);
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                );
            }
            catch (Exception ex) {
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives a count of 0 through the caught exception.
            try {
                return items.size();
            }
            catch (Exception ex) {
                return 0;
            }

        }

        /**
         * Holds the three views found once for each inflated row, so binding does not search the
         * row again.
         */
        class InfoViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView detailView;
            public ImageView iconView;

            public InfoViewHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.tv_title);
                detailView = (TextView) view.findViewById(R.id.tv_detail);
                iconView = (ImageView) view.findViewById(R.id.img_icon);
            }
        }
    }
}
