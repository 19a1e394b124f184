/*
 * Lists the user's friends from ChatDatabase in a vertical RecyclerView. onCreateView loads the
 * friend ids, substitutes an empty list for null and installs a FriendAdapter, kept in a static
 * field shared by every instance of the fragment. Each row shows the friend's name and an avatar
 * border for online status. A tap opens a chat room through MainChatActivity only when the
 * friend's state is 0, and a long press shows a confirmation dialog.
 */
package com.pelrelio.familychat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.service.ImageCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendsFragment extends com.pelrelio.familychat.ui.BaseChatFragment {

	private RecyclerView recyclerView;
	private ArrayList<String> friends = null;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try { if (context instanceof MainChatActivity) { MainChatActivity activity = (MainChatActivity)context; } } catch (Exception e) { }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_fragment_friends, container, false);
		// Any failure here still returns the inflated view, just without an adapter.
		try {
			ChatDatabase mydb = ChatDatabase.getInstance(getContext());
			friends = mydb.getFriends();
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			recyclerView = (RecyclerView) view.findViewById(R.id.recycleListFriend);
			recyclerView.setLayoutManager(layoutManager);
			// The adapter receives this same list object, not a copy.
			if (friends == null) { friends = new ArrayList<>(); }
			friendAdapter = new FriendAdapter(getContext(), friends, this);
			recyclerView.setAdapter(friendAdapter);
		} catch (Exception e) { }
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Being static, it outlives any one fragment and is overwritten by each onCreateView. The
	 * adapter holds a reference to the fragment that made it.
	 */
	private static FriendAdapter friendAdapter;
	public static int chatRequestCode = 1;

	/**
	 * As an inner class, each instance also carries the enclosing fragment. The explicit fragment
	 * field is what the tap handler uses to reach the activity.
	 */
	class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<String> friends;
		private Context context;
		private FriendsFragment fragment;

		public FriendAdapter(Context context, ArrayList<String> friends, FriendsFragment fragment) {
			try {
				this.friends = friends;
				this.context = context;
				this.fragment = fragment;
			} catch (Exception e) { }
		}

		@Override
		public int getItemCount() {
			int result = 0;
			try { if (friends != null) { result = friends.size(); } } catch (Exception e) { }
			return result;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.chat_rc_item_friend, parent, false);
			return new FriendViewHolder(context, view);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			try {
				ChatDatabase mydb = ChatDatabase.getInstance(context);
				final String friend = friends.get(position);
				final String friendName = mydb.getName(friend);
				final String rid;
				// The room id equals the friend id only when the friend state is 0; otherwise it
				// is empty and a tap opens nothing. Example: friend "f7" in state 0 opens room
				// "f7", while in state 1 it opens nothing.
				if (mydb.getFriendState(friend) == 0) {
					rid = friend;
				} else {
					rid = "";
				}

				ImageCache.getDrawable(context, friend, true, false);

				((FriendViewHolder)holder).nameText.setText(friendName);
				((View)((FriendViewHolder)holder).nameText.getParent().getParent().getParent()).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							((FriendViewHolder)holder).messageText.setTypeface(Typeface.DEFAULT);
							((FriendViewHolder)holder).nameText.setTypeface(Typeface.DEFAULT);

							// If the host activity is not MainChatActivity, the cast throws and
							// the tap is silently ignored.
							if (!rid.equals("")) ((MainChatActivity) fragment.getActivity()).openChatRoom(rid, "");
						} catch (Exception e) { }
					}
				});

				((View)((FriendViewHolder)holder).nameText.getParent().getParent().getParent()).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						try {
							// The name comes from the text view as bound, so the dialog shows what
							// the row displays.
							final String clickedName = (String) ((FriendViewHolder)holder).nameText.getText();
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Delete Friend");
							builder.setMessage("Are you sure want to delete " + clickedName +  "?");
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						} catch (Exception e) { }
						// Returning true consumes the long press, so the tap listener does not
						// also fire.
						return true;
					}
				});

				// Both branches set the border, so a recycled row never keeps the previous
				// friend's online border.
				if (mydb.isOnline(friend)) { ((FriendViewHolder)holder).avatar.setBorderWidth(10); } else { ((FriendViewHolder)holder).avatar.setBorderWidth(0); }
			} catch (Exception e) { }
		}
	}

	class FriendViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView nameText;
		public TextView messageText;

		FriendViewHolder(Context context, View itemView) {
			super(itemView);
			avatar = (CircleImageView) itemView.findViewById(R.id.icon_avata);
			nameText = (TextView) itemView.findViewById(R.id.txtName);
			TextView timeText = (TextView) itemView.findViewById(R.id.txtTime);
			messageText = (TextView) itemView.findViewById(R.id.txtMessage);
		}
	}
}
