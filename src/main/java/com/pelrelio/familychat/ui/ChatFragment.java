/*
 * Shows one chat room's messages in a RecyclerView, reads them from FriendChatService, and sends
 * typed text through the service or, when no service instance is found, through the static
 * saveMessage. The messages list holds the whole room sorted by timestamp, and visibleMessages is
 * the window the adapter shows, starting at index loadedStart. appendNewMessages grows that window
 * at the end, and loadOlderMessages grows it at the front when the scroll listener reports the
 * top. The service calls back through ChatSyncListener; onRoomChanged leads to refreshRunnable on
 * the UI thread, which merges new messages. onCreateView must run before loadMessages or openRoom,
 * because it creates the lists, the adapter and the scroll listener they use.
 */
package com.pelrelio.familychat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.AppFonts;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMessage;
import com.pelrelio.familychat.service.ChatSyncListener;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Registered as a room listener in loadMessages and removed in onPause, so service callbacks
 * arrive only while the fragment is between those calls.
 */
public class ChatFragment extends BaseChatFragment implements View.OnClickListener, ChatSyncListener {
    // Widgets UI
    private EditText messageInput;
    private ImageButton sendButton;

    /**
     * Bitmap of the signed-in user's image from ImageCache, or null when the user id is empty or
     * no drawable is cached; handed to the adapter once in onCreateView.
     */
    public Bitmap ownAvatar;
    private String roomId;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; every polling runnable goes through it, and onPause removes them.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so all instances share it; each new adapter receives whatever reference it holds
     * when onCreateView runs.
     */
    public static HashMap<String, Bitmap> avatarCache;

    private ChatMessageAdapter messageAdapter;
    /**
     * Full room history in ascending timestamp order; visibleMessages is a contiguous slice of it
     * from loadedStart to the end. Both stay null until onCreateView.
     */
    private ArrayList<ChatMessage> messages = null;
    private ArrayList<ChatMessage> visibleMessages = null;
    private EndlessScrollListener scrollListener = null;
    /**
     * Index in messages of the first message in visibleMessages.
     */
    private int loadedStart = 0;
    /**
     * Text handed to openRoom; scrollToBottom sends it after the next scroll, and sendMessage then
     * resets it to empty.
     */
    private String pendingText = "";

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Starts the sync job service when ChatSyncManager has no instance yet, and reloads the room
     * once the chat service runs.
     */
    private Runnable checkRoomRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ChatSyncManager chatSyncManager =
                        ChatSyncManager.getInstance(getContext());
                // Starts the sync job service only when ChatSyncManager has no instance; the room
                // check below runs either way.
                if (chatSyncManager == null) {
                    ChatSyncManager.startJobService(getContext());
                }
                if (FriendChatService.getServiceRestarting(getContext()) != null) {
                    loadMessages();
                } else {
                    // Retries every 500 ms until a service instance exists; the loop ends only
                    // when that happens or onPause removes the callback.
                    handler.postDelayed(checkRoomRunnable, 500);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Runs on the UI thread through waitForActivityRunnable. New messages extend the window and
     * scroll down; with none, only reader info may have changed, so the adapter just redraws.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean bNewMessages = loadNewMessages();
                sortMessages();

                if (bNewMessages) {
                    appendNewMessages();
                    scrollToBottom();
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Two hops: recyclerView.post waits until the view's queue runs it, after pending layout, and
     * runOnUiThread then runs at once because that runnable is already on the UI thread.
     */
    private void scrollToBottom() {
        try {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Index of the last shown message, so the newest one is
                                    // brought into view.
                                    layoutManager.scrollToPosition(visibleMessages.size() - 1);
                                    FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                                    if (service != null)
                                        service.markRoomRead(getContext(), roomId);
                                    // Sends any text stored by openRoom; with an empty pendingText
                                    // no message is built, and the field is still reset.
                                    sendMessage(pendingText);
                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Merges the service's room list into messages, matching entries with indexOf and therefore
     * ChatMessage.equals. Unknown messages are appended unsorted and make the result true; known
     * ones only take over the reader string. Any exception, including a missing service, returns
     * false, so no new messages are reported.
     */
    private boolean loadNewMessages() {
        boolean bNewMessages = false;

        try {
            FriendChatService service = FriendChatService.getServiceRestarting(getContext());
            ArrayList<ChatMessage> roomMessages = service.getRoomMessages(roomId);

            for (ChatMessage message : roomMessages) {
                int position = messages.indexOf(message);
                if (position < 0) {
                    messages.add(message);
                    bNewMessages = true;
                } else {
                    ChatMessage localMessage = messages.get(position);
                    localMessage.setReaderFromString(message.getReaderAsString());
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return bNewMessages;
    }

    /**
     * Appends the tail of messages to visibleMessages without duplicates, using contains and
     * ChatMessage.equals.
     */
    private void appendNewMessages() {
        // The check starts one threshold before the end. For example, 40 messages with a
        // threshold of 15 gives start 25, so indices 25 to 39 are checked. Anything earlier
        // that is already visible stays, and loadedStart only moves back up for an empty window.
        int start = messages.size() - scrollListener.getVisibleThreshold();
        if (start < 0)
            start = 0;
        if (visibleMessages.isEmpty() || start < loadedStart)
            loadedStart = start;

        for (int i = start; i < messages.size(); ++i) {
            ChatMessage message = messages.get(i);
            if (visibleMessages.contains(message))
                continue;

            visibleMessages.add(messages.get(i));
        }

        // visibleMessages is changed even while paused; the adapter is only notified while
        // resumed, and the next reload redraws it.
        if (chatResumed) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageAdapter.notifyDataSetChanged();
                        messageAdapter.notifyItemRangeChanged(0, visibleMessages.size() - 1);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Moves the window one threshold toward older messages and inserts each one at index 0, newest
     * first, which keeps ascending order. Example: loadedStart 25 with threshold 15 gives 10, so
     * indices 24 down to 10 are inserted. The scroll listener calls this on every scroll event
     * while the top item is fully visible; once loadedStart is 0 the loop adds nothing.
     */
    private void loadOlderMessages() {
        int i = loadedStart;

        loadedStart -= scrollListener.getVisibleThreshold();
        if (loadedStart < 0)
            loadedStart = 0;

        for (--i; i >= loadedStart; --i) {
            visibleMessages.add(0, messages.get(i));
        }

        if (chatResumed) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Orders by timestamp ascending; Collections.sort is stable, so messages with equal timestamps
     * keep their current order.
     */
    private void sortMessages() {
        try {
            Collections.sort(messages, new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage lhs, ChatMessage rhs) {
                    if (lhs.timestamp < rhs.timestamp)
                        return -1;
                    if (lhs.timestamp > rhs.timestamp)
                        return 1;

                    return 0;
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The home item is consumed with no action, mnu_config opens settings, and any other
            // item acts as a back press.
            if (item.getItemId() != android.R.id.home) {
                if (item.getItemId() == R.id.mnu_config) {
                    openSettings();
                } else {
                    getActivity().onBackPressed();
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Clears the service's current room and stops room callbacks; with no service instance
            // it starts the sync job service instead.
            FriendChatService.setCurrentRoom(null);
            FriendChatService service = FriendChatService.getServiceRestarting(getContext());
            if (service != null) {
                service.removeRoomListener(ChatFragment.this);
            } else {
                ChatSyncManager.startJobService(getContext());
            }

            // Removing all three polling runnables stops retries that would otherwise keep firing
            // while the fragment is paused.
            handler.removeCallbacks(checkRoomRunnable);
            handler.removeCallbacks(waitForActivityRunnable);
            handler.removeCallbacks(waitForUiRunnable);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A room already set is published to the service; without one the fragment takes the
            // service's current room before reloading.
            if (roomId != null) {
                FriendChatService.setCurrentRoom(roomId);
            } else {
                roomId = FriendChatService.getCurrentRoom();
            }

            loadMessages();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the input field and builds a message with the local clock as timestamp and timeserver
     * 0. Any call, even with empty text, resets pendingText.
     */
    @Override
    public void sendMessage(String text) {
        try {
            if (text.length() > 0) {
                messageInput.setText("");

                ChatMessage message = new ChatMessage();
                message.idRoom = roomId;
                message.text = text;
                message.idSender = UserSession.getUserId();
                message.timestamp = System.currentTimeMillis();
                message.timeserver = 0;
                message.setReader(message.idSender, 3);

                FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                // With a running service the message goes through service.sendMessage; otherwise
                // it goes to the static saveMessage with the context.
                if (service != null) {
                    service.sendMessage(message);
                } else {
                    FriendChatService.saveMessage(getContext(), message);
                }
            }

            pendingText = "";
        } catch (Exception ex) {
        }
    }

    /**
     * Polls every 100 ms until getActivity() is non-null, then runs the refresh on the UI thread.
     */
    private Runnable waitForActivityRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The cast is checked only after null; a host of another type throws, and the
                // exception ends the polling.
                MainChatActivity activity = (MainChatActivity) getActivity();
                if (activity != null) {
                    activity.runOnUiThread(refreshRunnable);
                } else {
                    handler.postDelayed(waitForActivityRunnable, 100);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Full reload of the current room. roomId falls back to the activity's current chat id, and if
     * it is still null or empty the method returns without change. With a service it registers as
     * listener, sets the title and home button, replaces messages with the service list, sorts it,
     * rebuilds the last window and scrolls down. Without a service it schedules checkRoomRunnable
     * in 100 ms, first removing any pending one so only one is queued.
     */
    @Override
    public void loadMessages() {
        try {
            MainChatActivity mainChatActivity = (MainChatActivity) getActivity();
            if (mainChatActivity != null) {
                if (roomId == null || roomId.equals(""))
                    roomId = mainChatActivity.getCurrentChatId();

                if (roomId == null || roomId.equals(""))
                    return;

                FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                if (service != null) {
                    service.addRoomListener(ChatFragment.this, roomId);
                    service.findContact(roomId);

                    mainChatActivity.setChatTitle(ChatDatabase.getInstance(getContext()).getRoomName(roomId));
                    mainChatActivity.setHomeEnabled(true);

                    ArrayList<ChatMessage> roomMessages = service.getRoomMessages(roomId);

                    // Emptying visibleMessages first makes appendNewMessages reset loadedStart to
                    // the new window start.
                    visibleMessages.clear();
                    messageAdapter.notifyDataSetChanged();
                    // Resets the listener's page and item counters so they match the emptied
                    // adapter.
                    scrollListener.reset();

                    messages.clear();
                    for (ChatMessage message : roomMessages) {
                        messages.add(message);
                    }

                    sortMessages();
                    appendNewMessages();
                    scrollToBottom();
                } else {
                    handler.removeCallbacks(checkRoomRunnable);
                    handler.postDelayed(checkRoomRunnable, 100);
                }
            } else {
                // Without an activity there is nothing to draw; polling starts only when no
                // service instance exists either.
                FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                if (service != null) {
                    return;
                }

                handler.removeCallbacks(checkRoomRunnable);
                handler.postDelayed(checkRoomRunnable, 100);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same 100 ms polling for an activity as waitForActivityRunnable, but it only redraws the
     * adapter and merges no messages.
     */
    private Runnable waitForUiRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MainChatActivity activity = (MainChatActivity) getActivity();
                if (activity != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                messageAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    handler.postDelayed(waitForUiRunnable, 100);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Called by the sync side; only queues a redraw on the handler's thread.
     */
    @Override
    public void onReset() {
        try {
            handler.post(waitForUiRunnable);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDone() {

    }

    /**
     * Only changes to the room shown here trigger a refresh; a null roomId throws and the
     * exception is swallowed, so nothing happens.
     */
    @Override
    public void onRoomChanged(String id_room) {
        try {
            if (roomId.equals(id_room)) {
                handler.post(waitForActivityRunnable);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hands the room id and action code 2 to the host's menu handling.
     */
    public void openSettings() {
        ((MainChatActivity) getActivity()).handleMenuAction(roomId, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and sets up the views, lists, adapter and scroll listener that every
     * other method assumes exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat, container, false);

        SyncUtils.init(getContext());

        /* Standart initialization stuff */
        ChatDatabase db = ChatDatabase.getInstance(getContext());

        /* Standart initialization stuff */
        sendButton = (ImageButton) view
                .findViewById(R.id.btnSend);
        messageInput = (EditText) view
                .findViewById(R.id.editWriteMessage);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerChat);

        recyclerView.setLayoutManager(layoutManager);

        // Initial room id comes from the launching intent's extra and may be null; onResume and
        // loadMessages fill it in later.
        Intent intent = getActivity().getIntent();
        roomId = intent.getStringExtra(AppFonts.EXTRA_ROOM_ID);

        boolean isPrivateChat = true;
        // Obtém a lista de contatos.
        for (ChatContact user : db.getContacts()) {
            if (!user.id.equals(roomId))
                continue;

            if (user.kind == 1) {
                isPrivateChat = false;
            }
            break;
        }

        sendButton.setOnClickListener(this);

        if (!UserSession.getUserId().equals("")) {
            Context context = getContext();

            BitmapDrawable dr = (BitmapDrawable) ImageCache.getDrawable(context, UserSession.getUserId(), true, false);
            if (dr != null) {
                ownAvatar = dr.getBitmap();
            } else {
                ownAvatar = null;
            }
        } else {
            ownAvatar = null;
        }

        messages = new ArrayList<ChatMessage>();
        visibleMessages = new ArrayList<ChatMessage>();
        // The adapter keeps this list reference, so changes to visibleMessages followed by a
        // notify call are how the screen updates.
        messageAdapter = new ChatMessageAdapter(getContext(), visibleMessages, avatarCache, ownAvatar, recyclerView);

        recyclerView.setAdapter(messageAdapter);
        // onReachedTop drives loadOlderMessages; onLoadMore near the bottom has no effect here.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

            }

            @Override
            public void onReachedTop(RecyclerView view) {
                loadOlderMessages();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * A different room (or none yet) clears messages, resets loadedStart and stores text for
     * sending after the scroll; reopening the same room keeps the list and drops text. The
     * service's current room is then set and the room is reloaded.
     */
    public void openRoom(String newRoomId, String text) {

        try {
            if (roomId == null || !roomId.equals(newRoomId)) {
                roomId = newRoomId;

                messages.clear();
                loadedStart = 0;

                pendingText = text;
            }
        } catch (Exception ex) {
        }

        try {
            FriendChatService.setCurrentRoom(newRoomId);
            loadMessages();
        } catch (Exception ex) {
        }

        loadMessages();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.btnSend) {
                // Input is trimmed, so whitespace-only text sends nothing and the field keeps what
                // was typed.
                String text = messageInput.getText().toString().trim();
                if (text.length() > 0) {
                    messageInput.setText("");

                    // Fields are filled exactly as in sendMessage, and the same
                    // service-or-saveMessage choice follows.
                    ChatMessage message = new ChatMessage();
                    message.idRoom = roomId;
                    message.text = text;
                    message.idSender = UserSession.getUserId();
                    message.timestamp = System.currentTimeMillis();
                    message.timeserver = 0;
                    message.setReader(message.idSender, 3);

                    FriendChatService service = FriendChatService.getServiceRestarting(getContext());
                    if (service != null) {
                        service.sendMessage(message);
                    } else {
                        FriendChatService.saveMessage(getContext(), message);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
