/*
 * Binds ChatMember objects to rows inflated from lista_chat_members, showing the cached avatar
 * resampled by ImageUtils.transformBitmap, the member name, and a check mark drawable chosen from
 * the checked field. Rows are recycled through a ViewHolder kept in the view tag. Each bind
 * rewrites the avatar, the details text, the name, its colour and the check state, so a recycled
 * row keeps nothing from the member it showed before.
 */
package com.pelrelio.familychat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.service.ImageCache;

import java.util.ArrayList;

/**
 * Member list rows with avatar, name and a round check mark that follows ChatMember.checked.
 */
public class ChatMemberAdapter extends ArrayAdapter<ChatMember> {
    public ChatMemberAdapter(Context context, ArrayList<ChatMember> users) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, 0, users);
    }


    /**
     * Caches the two text views per row; the avatar ImageView is looked up again on every bind.
     */
    private static class ViewHolder {
        CheckedTextView optionText;
        CheckedTextView detailsText;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        ChatMember child = getItem(position);

        SparseBooleanArray checkedItemPositions = new SparseBooleanArray();
        // Check if an existing view is being reused, otherwise inflate the view

        ChatMemberAdapter.ViewHolder holder; // view lookup cache stored in tag

        if (convertView == null) {
            holder = new ChatMemberAdapter.ViewHolder();

            // Inflate the template view
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.lista_chat_members, parent, false);

            holder.optionText =
                    (CheckedTextView) convertView.findViewById(R.id.txtOpc2);

            holder.detailsText =
                    (CheckedTextView) convertView.findViewById(R.id.txtDetails);

            convertView.setTag(holder);
        } else {
            holder = (ChatMemberAdapter.ViewHolder) convertView.getTag();
        }
        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);

        // Looks the member up in ImageCache by id; a non-null result is cast to BitmapDrawable, so
        // any other drawable type throws.
        Drawable photo = ImageCache.getDrawable(
                convertView.getContext(), child.id, true, false);

        if (photo != null) {
            Bitmap returnBitmap = ((BitmapDrawable) photo).getBitmap();
            Bitmap logoResampled = ImageUtils.transformBitmap(getContext(), returnBitmap);
            imgLogo.setImageBitmap(logoResampled);
        } else {
            // Clearing the image keeps a recycled row from showing the previous member's avatar.
            imgLogo.setImageDrawable(null);
        }

        holder.detailsText.setText("");

        holder.optionText.setText(child.name);

        holder.optionText.setTextColor(parent.getContext().getResources()
                .getColor(R.color.black));

        // Both the drawable and the checked state are set, because a recycled row may carry either
        // state.
        if (child.checked) {
            holder.optionText.setCheckMarkDrawable(R.drawable.round_checked);
            holder.optionText.setChecked(true);
        } else {
            holder.optionText.setCheckMarkDrawable(R.drawable.round_unchecked);
            holder.optionText.setChecked(false);
        }

        return convertView;

    }
}
