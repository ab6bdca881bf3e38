package com.github.norlafen.chatmessageview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.views.adapters.MessageAdapter;
import com.github.norlafen.chatmessageview.views.itf.LoadingMoreListener;
import com.quavero.fbha.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of messages, oldest on top. Row 0 loads older messages; while isContainNewer() the last
 * row loads newer ones. Callers set the item click listener and call loadMore / loadNewer.
 */
public class MessageView extends ListView {
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private MessageAdapter mAdapter;
    private TextView mLoadOlderRow;
    private TextView mLoadNewerRow;
    private LoadingMoreListener mLoadMoreListener;
    private boolean mLoading;
    private boolean mContainNewer;

    public MessageView(Context context) {
        super(context);
        setUp();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mLoadOlderRow = (TextView) inflater.inflate(R.layout.message_load_row, this, false);
        mLoadNewerRow = (TextView) inflater.inflate(R.layout.message_load_row, this, false);
        // The header is added before the adapter, so the footer can come and go later.
        addHeaderView(mLoadOlderRow);
        mAdapter = new MessageAdapter(getContext(), 0, mItems);
        setAdapter(mAdapter);
        setLoading(false);
        setLoadingNewer(false);
    }

    public void init(List<Message> messages) {
        initMessages(messages);
    }

    public void initMessages(List<Message> messages) {
        mItems.clear();
        mItems.addAll(messages);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts older messages on top and ends the loading of older messages.
     */
    public void prepend(List<Message> messages) {
        mItems.addAll(0, messages);
        mAdapter.notifyDataSetChanged();
        setLoading(false);
    }

    /**
     * Shows loading and asks the listener for the messages before the oldest one's timestamp.
     */
    public void loadMore(View view) {
        setLoading(true);
        if (mLoadMoreListener != null) {
            String timestamp = mItems.isEmpty() ? null : ((Message) mItems.get(0)).getTimestamp();
            mLoadMoreListener.doLoadMore(timestamp, view);
        }
    }

    /**
     * Shows loading in the last row and asks the listener for the messages after the newest
     * one's id.
     */
    public void loadNewer(View view) {
        setLoadingNewer(true);
        if (mLoadMoreListener != null) {
            String messageId = mItems.isEmpty() ? null : ((Message) mItems.get(mItems.size() - 1)).getMessageId();
            mLoadMoreListener.doLoadNewer(view, messageId);
        }
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        mLoadOlderRow.setText(loading ? R.string.chat_loading : R.string.chat_load_older);
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void setLoadingNewer(boolean loadingNewer) {
        mLoadNewerRow.setText(loadingNewer ? R.string.chat_loading : R.string.chat_load_newer);
    }

    /**
     * Adds or removes the last "load newer" row.
     */
    public void setContainNewer(boolean containNewer) {
        if (containNewer != mContainNewer) {
            if (containNewer) {
                addFooterView(mLoadNewerRow);
            } else {
                removeFooterView(mLoadNewerRow);
            }
            mContainNewer = containNewer;
        }
    }

    public boolean isContainNewer() {
        return mContainNewer;
    }

    public void setLoadMoreListener(LoadingMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setOnBubbleClickListener(Message.OnBubbleClickListener listener) {
        mAdapter.setOnBubbleClickListener(listener);
    }
}
