package com.github.norlafen.chatmessageview.views.itf;

import android.view.View;

/**
 * Asked by MessageView to load the messages before the oldest one or after the newest one.
 */
public interface LoadingMoreListener {
    /**
     * @param timestamp the oldest shown message's timestamp
     * @param view      the tapped "load older" row
     */
    void doLoadMore(String timestamp, View view);

    /**
     * @param view      the tapped "load newer" row
     * @param messageId the newest shown message's id
     */
    void doLoadNewer(View view, String messageId);
}
