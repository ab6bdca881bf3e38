package com.github.norlafen.chatmessageview.models;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Message.java
 * Message Model class.
 * Sender, text, id, side (right for the user's own messages), icon and time visibility, the
 * created-at time with its raw timestamp string, and the attachments.
 */
public class Message {

    private User mUser;
    private String mMessageText;
    private String mMessageId;
    private boolean mRightMessage;
    private boolean mIconVisible = true;
    private Calendar mCreatedAt = Calendar.getInstance();
    private String mTimestamp;
    private boolean mHideTime;
    private List<Attachment> mAttachments = new ArrayList<Attachment>();

    public Message() {
    }

    /**
     * Copies every field but the attachments: the copy starts with none.
     */
    public Message(Message other) {
        mUser = other.mUser;
        mMessageText = other.mMessageText;
        mMessageId = other.mMessageId;
        mRightMessage = other.mRightMessage;
        mIconVisible = other.mIconVisible;
        mCreatedAt = (Calendar) other.mCreatedAt.clone();
        mTimestamp = other.mTimestamp;
        mHideTime = other.mHideTime;
    }

    public User getUser() {
        return mUser;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public void setMessageText(String messageText) {
        mMessageText = messageText;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public boolean isRightMessage() {
        return mRightMessage;
    }

    public boolean isIconVisible() {
        return mIconVisible;
    }

    public void setIconVisibility(boolean visible) {
        mIconVisible = visible;
    }

    public void setCreatedAt(Calendar createdAt) {
        mCreatedAt = createdAt;
    }

    /**
     * Time of day of the created-at time, e.g. "21:30".
     */
    public String getTimeText() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(mCreatedAt.getTimeZone());
        return format.format(mCreatedAt.getTime());
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public boolean isHideTime() {
        return mHideTime;
    }

    public void setHideTime(boolean hideTime) {
        mHideTime = hideTime;
    }

    public void addAttachment(Attachment attachment) {
        mAttachments.add(attachment);
    }

    public List<Attachment> getAttachments() {
        return mAttachments;
    }

    /**
     * Builds a Message. Subclasses may replace message with an instance of their own type.
     */
    public static class Builder {
        protected Message message;

        public Builder() {
            message = new Message();
        }

        public Builder setUser(User user) {
            message.mUser = user;
            return this;
        }

        public Builder setMessageText(String messageText) {
            message.mMessageText = messageText;
            return this;
        }

        public Builder setMessageId(String messageId) {
            message.mMessageId = messageId;
            return this;
        }

        public Builder setRightMessage(boolean rightMessage) {
            message.mRightMessage = rightMessage;
            return this;
        }

        public Builder hideIcon(boolean hide) {
            message.mIconVisible = !hide;
            return this;
        }

        public Message build() {
            return message;
        }
    }

    /**
     * Called when the text, a picture, a video icon or a share icon of a message is tapped;
     * attachment is null for the text.
     */
    public interface OnBubbleClickListener {
        void onClick(Message message, View view, Attachment attachment);
    }
}
