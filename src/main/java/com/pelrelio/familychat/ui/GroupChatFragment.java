/*
 * Lists the stored chats that have a room name, each with its last stored message and the unread
 * count from the running chat service. The list is rebuilt when the service reports a contact
 * change, when a pull-to-refresh ends and when the page resumes. While resumed, the page polls
 * every 500 ms until the service exists, then registers contactListener; it unregisters on pause.
 * loadMessages also gives MainChatActivity the member candidates for the pickers. Row buttons and
 * menus pass action codes to MainChatActivity: 1 for a new group for a child, 2 to edit a group, 3
 * to delete one.
 */
package com.pelrelio.familychat.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.model.ChatMessage;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageUploadCallback;
import com.pelrelio.familychat.service.SimpleCallback;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.UserSession;

import java.util.ArrayList;

/**
 * Page 0: the user's chats (children, groups, the own room) with the last message and the unread
 * count. A tap opens the room; text shared into the app is sent to the room opened next.
 */
public class GroupChatFragment extends BaseChatFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private GroupAdapter adapter;
    /**
     * The rows shown, in contact order. Both the adapter and the context menu index into it by
     * position.
     */
    private final ArrayList<ChatContact> chats = new ArrayList<ChatContact>();
    /**
     * Shared text waiting for the next room opened, or empty when there is none.
     */
    private String pendingText = "";
    /**
     * Bound to the thread that creates the fragment, so the posted polling runs there.
     */
    private final Handler handler = new Handler();

    /**
     * As ChatFragment's check: starts the sync manager when there is none, and listens to the chat
     * service once it runs.
     */
    private final Runnable checkServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // Any failure, such as having no context after the fragment is detached, silently ends
            // the polling.
            try {
                if (ChatSyncManager.getInstance(getContext()) == null) {
                    ChatSyncManager.startJobService(getContext());
                }
                FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                if (service != null) {
                    service.addContactListener(contactListener);
                    loadMessages();
                } else {
                    // Retries every 500 ms. The chain ends only when the service is found or
                    // onPause removes the callback.
                    handler.postDelayed(checkServiceRunnable, 500);
                }
            } catch (Exception e) {
            }
        }
    };

    private final SimpleCallback contactListener = new SimpleCallback() {
        @Override
        public void onRefresh() {
            try {
                // The service may call from another thread, so the rebuild moves to the UI thread.
                // A detached fragment has no activity, and the catch drops the call.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_groups, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshGroups);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleListGroup);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainChatActivity activity = (MainChatActivity) getActivity();
            activity.setChatTitle(getString(R.string.mensajes));
            activity.setHomeEnabled(true);
            // Removes any poll still queued, so resuming twice never runs two chains at once.
            handler.removeCallbacks(checkServiceRunnable);
            checkServiceRunnable.run();
        } catch (Exception e) {
        }
        // Runs even when the code above fails, so the list is always rebuilt on resume.
        loadMessages();
    }

    @Override
    public void onPause() {
        // Stops the polling and the listener, so no rebuild runs while the page is not shown.
        handler.removeCallbacks(checkServiceRunnable);
        FriendChatService service = FriendChatService.getServiceIfRunning(getContext());
        if (service != null) service.removeContactListener(contactListener);
        super.onPause();
    }

    /**
     * Pull to refresh: the phones are synced again, then the list is rebuilt.
     */
    @Override
    public void onRefresh() {
        try {
            // Set explicitly, because the callback below clears it on both success and failure.
            refreshLayout.setRefreshing(true);
            ((MainChatActivity) getActivity()).startContactSync(new ImageUploadCallback() {
                @Override
                public void onSuccess() {
                    refreshDone();
                }

                @Override
                public boolean onFailure() {
                    // A failed sync still stops the spinner and reloads what is stored.
                    refreshDone();
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    private void refreshDone() {
        try {
            // The sync callback may arrive off the UI thread, so views are only touched inside
            // runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    loadMessages();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the list from ChatDatabase; chats whose room has no name yet are left out.
     */
    @Override
    public void loadMessages() {
        try {
            ChatDatabase db = ChatDatabase.getInstance(getContext());
            // Rows are rebuilt from scratch each time, so a chat removed from the store
            // disappears.
            chats.clear();
            // The users of the chats and the friends are the candidates of the member pickers.
            ArrayList<ChatMember> members = new ArrayList<ChatMember>();
            ArrayList<String> users = new ArrayList<String>();
            for (ChatContact contact : db.getContacts()) {
                // Only named rooms are kept, which guarantees the adapter a non-empty name for the
                // initial letter.
                if (!db.getChatName(contact.id).equals("")) chats.add(contact);
                // Example: contacts A (kind 0, named), G (kind 1, named) and B (kind 0, no room
                // name), with friends B and C, give rows A and G and candidates A, B and C.
                if (contact.kind == 0) users.add(contact.id);
            }
            for (String friend : db.getFriends()) {
                // Friends already added as contacts are skipped, so each candidate appears once.
                if (!users.contains(friend)) users.add(friend);
            }
            for (String user : users) {
                // The own id takes the own name and other ids their nickname. An empty name falls
                // back to the room name stored under the same id.
                String name = user.equals(UserSession.getUserId()) ? db.getOwnName() : db.getName(user);
                members.add(new ChatMember(user, name.equals("") ? db.getChatName(user) : name, 0, false));
            }
            ((MainChatActivity) getActivity()).setMembers(members);
            // Redraws every row because the list was replaced as a whole.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Held until a room is opened.
     */
    @Override
    public void sendMessage(String message) {
        // Overwrites any earlier pending text, so only the latest shared text is sent.
        pendingText = message;
    }

    private void openRoom(String id) {
        String text = pendingText;
        // Cleared before the room opens, so the text goes to that one room only.
        pendingText = "";
        ((MainChatActivity) getActivity()).openChatRoom(id, text);
    }

    /**
     * The group row menu (GroupViewHolder): 2 edit, 1 delete (only a group the parent runs); leaving a group is not offered by the
     * backend.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // Items without the pos extra belong to other menus and are passed on.
            if (item.getIntent() == null || !item.getIntent().hasExtra("pos")) return super.onContextItemSelected(item);
            String id = chats.get(item.getIntent().getIntExtra("pos", 0)).id;
            MainChatActivity activity = (MainChatActivity) getActivity();
            if (item.getItemId() == 2) {
                activity.handleMenuAction(id, 2);
            } else if (item.getItemId() == 1 && chats.get(item.getIntent().getIntExtra("pos", 0)).admin) {
                activity.handleMenuAction(id, 3);
            }
            return true;
        } catch (Exception e) {
            // A position outside the list ends here and is reported as not handled.
            return false;
        }
    }

    /**
     * One group per child, as ChatInfoFragment's picker has it: an admin group whose owner is the
     * child's serial.
     */
    private boolean hasGroup(String childUid) {
        ChatDatabase db = ChatDatabase.getInstance(getContext());
        SettingsStore store = SettingsStore.getInstance(getContext());
        for (ChatContact chat : chats) {
            // Finds each admin group's child by looking up the group's owner serial in
            // SettingsStore.
            if (chat.admin && chat.kind == 1 && store.getChildUid(db.getChatOwner(chat.id)).equals(childUid)) return true;
        }
        return false;
    }

    class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_rc_item_group, parent, false));
        }

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            ChatDatabase db = ChatDatabase.getInstance(holder.itemView.getContext());
            final ChatContact chat = chats.get(position);
            final String name = db.getChatName(chat.id);
            holder.nameText.setText(name);
            // The name is never empty here, because loadMessages keeps only named rooms, so the
            // first letter always exists.
            holder.iconGroup.setText(name.substring(0, 1).toUpperCase());
            ArrayList<ChatMessage> messages = db.getMessages(chat.id);
            // The text of the last stored message, or nothing for an empty room.
            holder.detailsText.setText(messages.size() > 0 ? messages.get(messages.size() - 1).text : "");
            FriendChatService service = FriendChatService.getServiceIfRunning(getContext());
            // Unread counts come only from a running service. Without one, every row shows 0 and
            // the badge is hidden.
            int unread = service != null ? service.getUnread(chat.id) : 0;
            holder.countText.setText(String.valueOf(unread));
            holder.countText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            holder.roomItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRoom(chat.id);
                }
            });
            holder.moreActionButton.setTag(new Object[]{name, position});
            holder.itemView.setLongClickable(chat.kind == 1);
            // Delete is shown only for groups whose admin flag is set.
            holder.moreDeleteButton.setVisibility(chat.kind == 1 && chat.admin ? View.VISIBLE : View.GONE);
            // A child's chat without a group offers a new group for that child; a group offers its menu.
            boolean childChat = chat.kind == 0 && !SettingsStore.getInstance(getContext()).getChildUidReverse(chat.id).equals("") && !hasGroup(chat.id);
            holder.moreActionButton.setVisibility(chat.kind == 1 || childChat ? View.VISIBLE : View.GONE);
            holder.moreActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chat.kind == 1) {
                        // Groups open the context menu that onContextItemSelected answers.
                        holder.itemView.showContextMenu();
                    } else {
                        ((MainChatActivity) getActivity()).handleMenuAction(chat.id, 1);
                    }
                }
            });
            // Goes straight to action 3 without rechecking admin, because the button is visible
            // only for admin groups.
            holder.moreDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainChatActivity) getActivity()).handleMenuAction(chat.id, 3);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
}
