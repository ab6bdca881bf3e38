package com.quavero.fbha;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Data object for a favourite item
 * It consists of all the parameters needed to store and represent the data we needed in the UI
 */
public class Favourite {
    private long id;
    private String timeStamp;
    private String conversationId;
    private boolean mIsRecentlyAdded;
    private String userId;
    private String name;
    private String description;
    private String content;
    private String time;
    private String timeStamps;
    private String[] thumbnails;

    /**
     * parameters general constructor
     * primarily used when we create a new data object, without an ID
     *
     * @param timeStamp
     * @param conversationId
     * @param userId
     * @param name
     * @param content
     * @param description
     * @param timeStamps
     * @param thumbnail
     */
    public Favourite(String timeStamp, String conversationId, String userId,
                     String name, String content, String description, String timeStamps, String[] thumbnail) {
        super();
        this.timeStamp = timeStamp;
        this.conversationId = conversationId;
        this.userId = userId;
        this.name = name;
        this.content = content;
        this.description = description;
        this.timeStamps = timeStamps;
        mIsRecentlyAdded = false;
        // Duplicate thumbnails are dropped through a HashSet, so the stored order need not match
        // the given order. The array must not be null.
        this.thumbnails = new HashSet<>(Arrays.asList(thumbnail)).toArray(new String[0]);
        setTime(timeStamp);
    }

    /**
     * parameters general constructor
     * primarily used when we create a new data object, with an ID
     *
     * @param id
     * @param timeStamp
     * @param conversationId
     * @param userId
     * @param name
     * @param content
     * @param description
     * @param timeStamps
     * @param thumbnail
     */
    public Favourite(long id, String timeStamp, String conversationId, String userId,
                     String name, String content, String description, String timeStamps, String thumbnail) {
        super();
        this.id = id;
        this.timeStamp = timeStamp;
        this.conversationId = conversationId;
        this.userId = userId;
        this.name = name;
        this.content = content;
        this.description = description;
        this.timeStamps = timeStamps;
        // Thumbnails arrive as one ';'-separated string, the form getThumbnailAsString produces.
        // Trailing empty entries are dropped by split, and an empty string gives one empty entry.
        this.thumbnails = thumbnail.split(";");
        mIsRecentlyAdded = false;

        // time is derived only at construction; setTimeStamp does not recompute it.
        setTime(timeStamp);
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isRecentlyAdded() {
        return mIsRecentlyAdded;
    }

    public void setIsRecentlyAdded(boolean mIsRecentlyAdded) {
        this.mIsRecentlyAdded = mIsRecentlyAdded;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    private void setTime(String timeStamp) {
        this.time = getDate(timeStamp);
    }

    public String getTime() {
        return time;
    }

    /**
     * @return the ID of this item
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the ID of this item
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * timeStamps must not be null; its entries are separated by ';'.
     */
    public String[] getTimeStampArray() {
        return timeStamps.split(";");
    }

    public String getTimeStamps() {
        return timeStamps;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Hash and equality use only id, so two objects that have not been given an id (both 0) are
     * equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the low 32 bits of id count. Example: id 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (int) id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Favourite other = (Favourite) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Favourite [timeStamp=" + timeStamp + ", conversationId="
                + conversationId + ", userId=" + userId + ", name=" + name
                + ", content=" + content + ", time=" + time + ", timeStamps=" + timeStamps + "]";
    }

    /**
     * Get datetime in format "MMMM d, yyyy 'at' h:mm a"
     *
     * @param timeStamp String data (timestamp)
     * @return String that represent the {@param timeStamp} in format "MMMM d, yyyy 'at' h:mm a", or "---" if it can't be parsed
     */
    public static String getDate(String timeStamp) {
        // timeStamp is epoch milliseconds as a decimal string. A null or non-numeric value gives
        // "---". The result uses the default locale and time zone.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
            Long time = Long.valueOf(timeStamp);
            Date netDate = new Date(time);
            return sdf.format(netDate);
        } catch (Exception ex) {
            return "---";
        }
    }

    /**
     * check if a timestamp exists in the list timestamps
     *
     * @param timeStamp
     * @param conversationId
     * @return true if {@param timeStamp} exists in the list timestamps
     */
    public boolean exist(String timeStamp, String conversationId) {
        // Null or empty arguments give false. Otherwise the conversation must match and timeStamp
        // must be this item's own timeStamp or one of the ';'-separated entries of timeStamps.
        return timeStamp != null && conversationId != null
                && timeStamp.length() > 0
                && conversationId.length() > 0
                && conversationId.equals(this.conversationId)
                && (timeStamp.equals(this.timeStamp) || Arrays.asList(getTimeStampArray()).contains(timeStamp))
                ;
    }

    public String[] getThumbnails() {
        return thumbnails;
    }

    public String getThumbnailAsString() {
        // Joined with ';' so the id constructor can split it back.
        return TextUtils.join(";", thumbnails);
    }

    /**
     * Shares through a chooser, with the description as subject and name, time and content
     * formatted into the body.
     */
    public void shareContent(Activity activity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getDescription());
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_content
                , getName()
                , getTime()
                , getContent())
        );
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.open_in_new)));
    }
}
