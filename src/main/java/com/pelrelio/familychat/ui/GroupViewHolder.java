/*
 * Holds the views of one group-chat row and builds that row's context menu from data the binding
 * code leaves on the more-action button's tag.
 */
package com.pelrelio.familychat.ui;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.blabloo.R;

public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
	public View roomItem;
	public TextView iconGroup;
	public TextView nameText;
	public TextView detailsText;
	public RelativeLayout chatSelectLayout;
	public ImageView moreActionButton, moreDeleteButton;
	public TextView countText;
	public boolean selected;
	public GroupViewHolder(View itemView) {
		super(itemView);
		// Registering here makes a long press on the row build the menu below.
		itemView.setOnCreateContextMenuListener(this);
		roomItem = (View)itemView.findViewById(R.id.roomItem);
		chatSelectLayout = (RelativeLayout)itemView.findViewById(R.id.rlChatSelect);
		iconGroup = (TextView)itemView.findViewById(R.id.icon_group);
		nameText = (TextView)itemView.findViewById(R.id.txtName);
		detailsText = (TextView)itemView.findViewById(R.id.txtDetails);
		moreActionButton = (ImageView)itemView.findViewById(R.id.btnMoreAction);
		moreDeleteButton = (ImageView)itemView.findViewById(R.id.btnMoreDelete);
		countText = (TextView)itemView.findViewById(R.id.countChat);
		selected = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The tag must be an Object[] with the title String at index 0 and an Integer position at
		// index 1. Without it, this line throws and nothing here catches it.
		String title = (String)((Object[])moreActionButton.getTag())[0];
		menu.setHeaderTitle(title);
		Intent intent = new Intent();
		intent.putExtra("pos", (int)((Object[])moreActionButton.getTag())[1]);
		// Items show in the order added (edit, delete, leave) but carry ids 2, 1 and 3. Each item
		// carries an intent whose "pos" extra tells the handler which row was pressed.
		menu.add(Menu.NONE, 2, Menu.NONE, "Edit group").setIntent(intent);
		menu.add(Menu.NONE, 1, Menu.NONE, "Delete group").setIntent(intent);
		menu.add(Menu.NONE, 3, Menu.NONE, "Leave group").setIntent(intent);
	}
}
