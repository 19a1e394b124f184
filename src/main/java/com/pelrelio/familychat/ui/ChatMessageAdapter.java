/*
 * Shows chat messages in a RecyclerView with two row kinds: a message whose sender id equals the
 * session user's id gets the user layout (type 0), and every other message gets the friend layout
 * (type 1). Binding fills the text, a formatted time and the sender's avatar from ImageCache.
 * Friend rows also get the sender name from ChatDatabase, and user rows get a tick icon picked
 * from the read state. A long press on message text opens it as a web link or copies it, with a
 * short vibration. Most methods catch and drop exceptions, so a failed lookup leaves a row partly
 * filled.
 */
package com.pelrelio.familychat.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.model.ChatMessage;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.sync.UserSession;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	/**
	 * This is the caller's list object itself, not a copy, and RecyclerView shows additions or
	 * removals only after the adapter is notified.
	 */
	private ArrayList<ChatMessage> messages;

	public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages, HashMap<String, Bitmap> avatarCache, Bitmap ownAvatar, RecyclerView recyclerView) {
		this.context = context;
		this.messages = messages;
		new HashMap<String, Bitmap>();

		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		}
	}

	@Override
	public int getItemViewType(int position) {
		try {
			final String userId = UserSession.getUserId();
			final String senderId = getMessage(position).idSender;
			if (senderId != null && senderId.equals(userId)) { return 0; }
		} catch (Exception e) { }
		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		if (viewType == 1) {
			view = LayoutInflater.from(context).inflate(R.layout.chat_rc_item_message_friend, parent, false);
			return new FriendMessageViewHolder(view);
		} else if (viewType == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.chat_rc_item_message_user, parent, false);
			return new UserMessageViewHolder(view);
		}
		// Reached only for types other than 0 and 1, which getItemViewType never returns.
		return null;
	}

	/**
	 * Never returns null. A position outside 0..size-1, such as -1 or size itself, or any
	 * exception, yields a fresh ChatMessage, so callers can read its fields directly.
	 */
	private ChatMessage getMessage(int pos) {
		try {
			if (pos >= 0 && pos < messages.size()) {
				return messages.get(pos);
			} else {
				return new ChatMessage();
			}
		} catch (Exception e) {
			return new ChatMessage();
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// One try covers the whole bind, so an exception stops it midway and any view not yet set
		// keeps what this recycled holder last showed.
		try {
			ChatDatabase mydb = ChatDatabase.getInstance(holder.itemView.getContext());
			ChatMessage message;
			String senderName;
			String time;
			Bitmap img;
			if (holder instanceof FriendMessageViewHolder) {
				message = getMessage(position);
				((FriendMessageViewHolder)holder).contentText.setText(message.text);
				((FriendMessageViewHolder)holder).contentText.setText(message.text);
				((FriendMessageViewHolder)holder).contentText.setTag(message.text);
				((FriendMessageViewHolder)holder).contentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { }
				});
				((FriendMessageViewHolder)holder).contentText.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v) {
						// Open the text as a link, or copy it
						String str = (String) v.getTag();
						openLinkOrCopy(str);
						// Returning false leaves the long click unconsumed, so the view's own
						// long-click handling can still run.
						return false;
					}
				});

				senderName = mydb.getName(message.idSender);
				((FriendMessageViewHolder)holder).usernameText.setText(senderName);
				time = FriendChatService.formatTimestamp(new Timestamp(message.timestamp));
				((FriendMessageViewHolder)holder).timeText.setText(time);
				// A drawable that is not a BitmapDrawable, or no drawable, clears the avatar.
				img = avatarBitmap(ImageCache.getDrawable(holder.itemView.getContext(), message.idSender, true, false));
				((FriendMessageViewHolder)holder).avatar.setImageBitmap(img);
			} else if (holder instanceof UserMessageViewHolder) {
				message = getMessage(position);
				((UserMessageViewHolder)holder).contentText.setText(message.text);
				((UserMessageViewHolder)holder).contentText.setTag(message.text);
				((UserMessageViewHolder)holder).contentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { }
				});
				((UserMessageViewHolder)holder).contentText.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v) {
						// Open the text as a link, or copy it
						String str = (String) v.getTag();
						openLinkOrCopy(str);
						return false;
					}
				});

				// Tick icon by read state
				int memberCount = mydb.getMemberCount(message.idRoom);
				// The read state comes from the room's member count and the current user id. 0
				// shows the clock icon, 1 the disabled check, and 2 and 3 share the filled check;
				// any other code leaves the tick from the previously bound row.
				int status = message.getStateReader(memberCount, UserSession.getUserId());
				if (status == 0) {
					((UserMessageViewHolder)holder).tickImage.setImageResource(R.drawable.ic_watch_later2_black_24dp);
				} else if (status == 1) {
					((UserMessageViewHolder)holder).tickImage.setImageResource(R.drawable.ic_check_circle3_disabled_black_24dp);
				} else if (status == 2) {
					((UserMessageViewHolder)holder).tickImage.setImageResource(R.drawable.ic_check_circle3_black_24dp);
				} else if (status == 3) {
					((UserMessageViewHolder)holder).tickImage.setImageResource(R.drawable.ic_check_circle3_black_24dp);
				}

				time = FriendChatService.formatTimestamp(new Timestamp(message.timestamp));
				((UserMessageViewHolder)holder).timeText.setText(time);
				img = avatarBitmap(ImageCache.getDrawable(holder.itemView.getContext(), message.idSender, true, false));
				((UserMessageViewHolder)holder).avatar.setImageBitmap(img);
			}
		} catch (Exception e) { }
	}

	private static Bitmap avatarBitmap(Drawable drawable) {
		return (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private void openLinkOrCopy(String textContent) {
		try {
			String url = textContent.toLowerCase();
			if (url.startsWith("https://") || url.startsWith("http://")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(textContent));
				// The activity is started from the application context, which is not an activity,
				// so the new-task flag is required.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Vibration comes before the start, so it is felt even if both start attempts
				// fail. A second failure falls to the outer catch.
				vibrate();
				try {
					context.getApplicationContext().startActivity(i);
				} catch (Exception e) {
					i.setPackage(null);
					context.getApplicationContext().startActivity(i);
				}
			} else {
				copyToClipboard(textContent);
				vibrate();
			}
		} catch (Exception e) { }
	}

	private void copyToClipboard(String textContent) {
		// The clip label is the app's name string, and the new clip replaces whatever was on the
		// clipboard.
		String appTitle = context.getResources().getString(R.string.app_name);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Creates a new text clip to put on the clipboard
		ClipData clip = ClipData.newPlainText(appTitle, textContent);
		// Set the clipboard's primary clip.
		clipboard.setPrimaryClip(clip);
	}

	@Override
	public int getItemCount() {
		int size = 0;
		try {
			size = messages.size();
		} catch (Exception e) { }
		return size;
	}

	/**
	 * Uses VibrationEffect at default amplitude on API 26 and later, and the older duration-only
	 * call below that. If the service is missing, this throws; in openLinkOrCopy that happens
	 * before the link is started, so the link is then not opened.
	 */
	private void vibrate() {
		Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 100 milliseconds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mVibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			mVibrator.vibrate(100);
		}
	}
}
