/*
 * Loads messages around one message id through the search-context endpoint, always posting to
 * SEARCH_CONTEXT_URL. The message id is the anchor for every direction. The limit grows with the
 * per-direction page counters rather than with currentPage, and finishExecute lowers those
 * counters after an error.
 */
package com.quavero.fbha.task;

import android.text.TextUtils;

import com.quavero.fbha.IOUtils;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.parser.ParseMessageSearchContextV180125;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base on {@link QueryFragment} for monitor current loading direction
 */
public class SearchContextTask extends ThreadMessageTask {
    private static final String TAG = "SearchContextTask";
    /**
     * Must be longer than 10 characters for the task to validate.
     */
    protected String mMessageId;

    public SearchContextTask(String mConversationId,
                             boolean isThread,
                             String messageId,
                             ExecuteMessageTaskListener messageTaskListener,
                             String myId) {
        super(mConversationId, isThread, messageTaskListener, new ParseMessageSearchContextV180125(messageId, mConversationId, isThread, myId));
        postUrl = SEARCH_CONTEXT_URL;
        mAction = "SEARCH_CONTEXT";
        this.mMessageId = messageId;
        // Null when validation fails.
        taskId = generateTaskId();
    }

    @Override
    public boolean isValidatedTask() {
        return !TextUtils.isEmpty(mConversationId)
                && mConversationId.length() > 5
                && !TextUtils.isEmpty(mMessageId)
                && mMessageId.length() > 10;
    }

    @Override
    protected String generateTaskId() {
        if (isValidatedTask())
            return mAction + SPLIT_STRING
                    + mConversationId + SPLIT_STRING
                    + mIsThread + SPLIT_STRING
                    + mMessageId;
        return null;
    }

    @Override
    protected String buildPostRequest(String fBDtsg) throws Exception {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fb_dtsg", fBDtsg);
            obj.put("__a", "1");
            obj.put("message_id", mMessageId);
            obj.put(mIsThread ? "thread_fbid" : "other_user_fbid", mConversationId);
            switch (mLoadingDirection) {
                case CENTER:
                    // The first load asks for LIMIT, 6 messages.
                    obj.put("limit", LIMIT);
                    break;
                case UP:
                    // For example, currentUpPage 2 gives 2 × 10 + 6 = 26 messages.
                    obj.put("limit", currentUpPage * PAGE_LIMIT + LIMIT);
                    obj.put("direction", "up");
                    break;
                case DOWN:
                    // Same formula with the down counter: currentDownPage 1 gives 16.
                    obj.put("limit", currentDownPage * PAGE_LIMIT + LIMIT);
                    obj.put("direction", "down");
                    break;
            }
        } catch (JSONException e) {
            IOUtils.log(TAG, e);
        }
        return obj.toString();
    }
}
