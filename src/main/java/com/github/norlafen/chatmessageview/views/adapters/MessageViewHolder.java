package com.github.norlafen.chatmessageview.views.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavero.fbha.R;

/**
 * The views of one message row. iconView is null in rows of the user's own messages.
 */
public class MessageViewHolder {
    public ImageView iconView;
    public TextView messageText;
    public LinearLayout attachmentsLayout;
    public TextView timeText;

    public MessageViewHolder(View row) {
        iconView = (ImageView) row.findViewById(R.id.message_user_icon);
        messageText = (TextView) row.findViewById(R.id.message_text);
        attachmentsLayout = (LinearLayout) row.findViewById(R.id.message_attachments);
        timeText = (TextView) row.findViewById(R.id.message_time);
    }
}
