/*
 * Turns each Message in MessageView's item list into one chat row. getItemViewType sorts rows into
 * two kinds by side, so ListView hands back a recycled row only to a message of the same side.
 * getView inflates or reuses a row and keeps its MessageViewHolder in the row's tag. It then fills
 * the icon, the text, one inflated view per attachment and the time, and hideView sets visibility
 * last. Taps on the text, or on an attachment's picture, video icon or share icon, all go to the
 * one OnBubbleClickListener, if set. Every item must be a Message, since each path casts it.
 */
package com.github.norlafen.chatmessageview.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter of MessageView: one row per Message, the user's own messages on the right, others on
 * the left. resource only goes to ArrayAdapter; getView picks the row layout by side.
 */
public class MessageAdapter extends ArrayAdapter<Object> {
    /**
     * ListView requires type values in 0..getViewTypeCount()-1, so these two must stay 0 and 1.
     */
    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    private LayoutInflater mInflater;
    private Message.OnBubbleClickListener mOnBubbleClickListener;

    public MessageAdapter(Context context, int resource, ArrayList<Object> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The field is read when a tap happens, not when a row is bound, so a listener set after rows
     * exist still gets their taps.
     */
    public void setOnBubbleClickListener(Message.OnBubbleClickListener listener) {
        mOnBubbleClickListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds match VIEW_TYPE_LEFT and VIEW_TYPE_RIGHT; without this, a left row (with an
        // icon) could be reused for a right message.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return ((Message) getItem(position)).isRightMessage() ? VIEW_TYPE_RIGHT : VIEW_TYPE_LEFT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = (Message) getItem(position);
        MessageViewHolder holder;
        // The layout is chosen only when inflating; a reused convertView already has the right
        // layout because its view type equals this message's side.
        if (convertView == null) {
            int layout = message.isRightMessage() ? R.layout.message_row_right : R.layout.message_row_left;
            convertView = mInflater.inflate(layout, parent, false);
            holder = new MessageViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Right-row layouts have no icon view, so this holder field is null there.
        if (holder.iconView != null) {
            if (message.getUser() != null && message.getUser().getIcon() != null) {
                holder.iconView.setImageBitmap(message.getUser().getIcon());
            } else {
                holder.iconView.setImageResource(R.drawable.chat_icon_placeholder);
            }
        }

        holder.messageText.setText(message.getMessageText());
        // Null or empty text hides the bubble, e.g. a photo-only message shows just its
        // attachment.
        holder.messageText.setVisibility(TextUtils.isEmpty(message.getMessageText()) ? View.GONE : View.VISIBLE);
        // A new listener is set on every bind and captures this message, so a recycled row reports
        // the message it now shows, not the one it was built for.
        holder.messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBubbleClickListener != null) {
                    mOnBubbleClickListener.onClick(message, v, null);
                }
            }
        });

        // A reused row still holds the previous message's attachment views; clearing first keeps
        // the count equal to this message's attachments.
        holder.attachmentsLayout.removeAllViews();
        for (Attachment attachment : message.getAttachments()) {
            holder.attachmentsLayout.addView(buildAttachmentView(holder.attachmentsLayout, message, attachment));
        }

        holder.timeText.setText(message.getTimeText());
        hideView(holder, message);
        return convertView;
    }

    /**
     * The preview picture, with the video icon over video and audio and the share icon where the
     * attachment offers actions.
     */
    private View buildAttachmentView(ViewGroup parent, final Message message, final Attachment attachment) {
        View view = mInflater.inflate(R.layout.message_attachment, parent, false);
        ImageView picture = (ImageView) view.findViewById(R.id.message_picture);
        View videoIcon = view.findViewById(R.id.video_icon);
        View shareIcon = view.findViewById(R.id.share_icon);

        // Preview sizes are in dp and scaled by screen density, e.g. 200x150 at density 2 gives
        // 400x300 pixels; a zero or negative side keeps the layout's own size.
        if (attachment.getPreview_width() > 0 && attachment.getPreview_height() > 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            picture.getLayoutParams().width = (int) (attachment.getPreview_width() * density);
            picture.getLayoutParams().height = (int) (attachment.getPreview_height() * density);
        }
        String previewUrl = attachment.getPreviewUrl();
        if (!TextUtils.isEmpty(previewUrl)) {
            // Picasso loads the picture asynchronously; an empty url leaves the picture as
            // inflated.
            Picasso.with(getContext()).load(previewUrl).into(picture);
        }
        // One icon marks both video and audio attachments.
        videoIcon.setVisibility(attachment.isVideo() || attachment.isAudio() ? View.VISIBLE : View.GONE);
        shareIcon.setVisibility(attachment.isShowActionButtons() ? View.VISIBLE : View.GONE);

        // All three views share one listener, so the receiver tells them apart only by the view
        // passed in.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBubbleClickListener != null) {
                    mOnBubbleClickListener.onClick(message, v, attachment);
                }
            }
        };
        picture.setOnClickListener(clickListener);
        videoIcon.setOnClickListener(clickListener);
        shareIcon.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Hides the time when the message hides it, and the icon (keeping its room) when it is not
     * shown.
     */
    protected void hideView(MessageViewHolder holder, Message message) {
        holder.timeText.setVisibility(message.isHideTime() ? View.GONE : View.VISIBLE);
        if (holder.iconView != null) {
            holder.iconView.setVisibility(message.isIconVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
