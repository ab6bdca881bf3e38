/*
 * Loads a conversation's messages up to a timestamp from thread_info with a datetime parser. For
 * DOWN it switches to the search-context endpoint around the last message id. Keys use bracketed
 * form-style names whose prefix depends on whether the id is a thread. The constructor sets no
 * status, so execute only runs after loadOlder, loadNewer or setStatus(READY).
 */
package com.quavero.fbha.task;

import android.text.TextUtils;
import android.util.Log;

import com.quavero.fbha.IOUtils;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.parser.QueryMessageByDatetimeParser;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessageByDatetimeTask extends ThreadMessageTask {

    protected static final String QUERY_BY_DATETIME = "https://www.facebook.com/ajax/mercury/thread_info.php?dpr=1.5";
    protected static final String TAG = "QueryMessageByDatetimeTask";
    protected final String mTimeStamp;


    public QueryMessageByDatetimeTask(String mConversationId,
                                      boolean isThread,
                                      String mTimeStamp,
                                      ExecuteMessageTaskListener messageTaskListener,
                                      String myId) {
        super(mConversationId, isThread, messageTaskListener,
                new QueryMessageByDatetimeParser(myId, mConversationId, isThread));
        // getPostUrl is overridable, so a subclass's URL is already used here during construction.
        postUrl = getPostUrl();

        mAction = "QUERY_BY_DATETIME";
        this.mTimeStamp = mTimeStamp;
        // Null when the conversation id or the timestamp is 5 characters or shorter.
        taskId = generateTaskId();
    }

    @Override
    public boolean isValidatedTask() {
        // Logged each time validation runs: in the constructor and on every execute.
        Log.e("QueryByDatetimeTask", "mConversationId " + mConversationId + "mTimeStamp " + mTimeStamp);
        return !TextUtils.isEmpty(mConversationId)
                && mConversationId.length() > 5

                && !TextUtils.isEmpty(mTimeStamp)
                && mTimeStamp.length() > 5;
    }

    @Override
    protected String generateTaskId() {
        if (isValidatedTask())
            return mAction + SPLIT_STRING
                    + mConversationId + SPLIT_STRING
                    + mIsThread + SPLIT_STRING
                    + mTimeStamp;
        return null;
    }

    @Override
    protected String buildPostRequest(String fBDtsg) throws Exception {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fb_dtsg", fBDtsg);
            obj.put("__a", "1");
            switch (mLoadingDirection) {
                case CENTER:
                    // intentionally
                case UP:
                    // Reset because an earlier DOWN request left postUrl at SEARCH_CONTEXT_URL.
                    postUrl = getPostUrl();
                    String prefix = mIsThread ? "thread_fbids" : "user_ids";
                    // For example, a non-thread id "123456" gives the key
                    // messages[user_ids][123456][offset].
                    obj.put("messages[" + prefix + "][" + mConversationId + "][offset]", "0");
                    obj.put("messages[" + prefix + "][" + mConversationId + "][timestamp]", mTimeStamp);
                    // The offset stays 0 and the limit grows: page 3 asks for the newest 45
                    // messages before the timestamp, including those already loaded.
                    obj.put("messages[" + prefix + "][" + mConversationId + "][limit]", currentPage * MESSAGE_LIMIT);
                    break;
                case DOWN:
                    // mLastMessageId was stored by loadNewer.
                    postUrl = SEARCH_CONTEXT_URL;
                    obj.put("message_id", mLastMessageId);
                    obj.put(mIsThread ? "thread_fbid" : "other_user_fbid", mConversationId);
                    obj.put("limit", PAGE_LIMIT);
                    obj.put("direction", "down");
                    break;
            }
        } catch (JSONException e) {
            // Logged only; a partial body is still returned.
            IOUtils.log(TAG, e);
        }
        return obj.toString();
    }

    protected String getPostUrl() {
        return QUERY_BY_DATETIME;
    }
}
