/*
 * Holds the views of one row for a message the current user sent: text, time, a circular avatar
 * and the read-tick image. Each is looked up once by id, so every bind reuses them.
 */
package com.pelrelio.familychat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserMessageViewHolder extends RecyclerView.ViewHolder {
	public TextView contentText;
	public TextView timeText;
	public CircleImageView avatar;
	public ImageView tickImage;
	public UserMessageViewHolder(View itemView) {
		super(itemView);
		contentText = (TextView)itemView.findViewById(R.id.textContentUser);
		timeText = (TextView)itemView.findViewById(R.id.txtTime2);
		avatar = (CircleImageView) itemView.findViewById(R.id.imageView2);
		tickImage = (ImageView)itemView.findViewById(R.id.imgTick);
	}
}
