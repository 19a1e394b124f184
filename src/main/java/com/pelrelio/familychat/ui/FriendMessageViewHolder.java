/*
 * Holds the views of one row for a message from another sender: text, sender name, time and a
 * circular avatar. Each is looked up once by id when the holder is made, so every bind reuses
 * them.
 */
package com.pelrelio.familychat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendMessageViewHolder extends RecyclerView.ViewHolder {
	public TextView contentText;
	public TextView usernameText;
	public TextView timeText;
	public CircleImageView avatar;
	public FriendMessageViewHolder(View itemView) {
		super(itemView);
		contentText = (TextView)itemView.findViewById(R.id.textContentFriend);
		usernameText = (TextView)itemView.findViewById(R.id.txtUsername);
		timeText = (TextView)itemView.findViewById(R.id.txtTime);
		avatar = (CircleImageView) itemView.findViewById(R.id.imageView3);
	}
}
