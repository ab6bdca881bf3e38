/*
 * Builds a graphqlbatch request that loads a page of a conversation's messages older than a given
 * timestamp. The doc id may arrive after construction: setDocId switches the status between QUEUED
 * and READY and rebuilds the task id. isValidatedTask and generateTaskId both need the
 * conversation id and the doc id. The inherited execute calls buildPostRequest with the token.
 */
package com.quavero.fbha.task;

import android.text.TextUtils;

import com.quavero.fbha.enums.PynoTaskStatus;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadMessageTask extends PynoTaskIml {
    private static final String TAG = "LoadMessageTask";
    private String mTimeStamp;
    private String docId;

    public LoadMessageTask(String mConversationId,
                           String mTimeStamp,
                           ExecuteMessageTaskListener messageTaskListener, String docId, ParseMessage parseMessage) {
        super(mConversationId, messageTaskListener, parseMessage);
        postUrl = "https://www.facebook.com/api/graphqlbatch/";
        mAction = "LOAD_BY_DATETIME";
        this.mTimeStamp = mTimeStamp;
        this.setDocId(docId);
    }

    public void setDocId(String docId) {
        this.docId = docId;
        // stays QUEUED until a doc id is known
        mStatus = docId == null ? PynoTaskStatus.QUEUED : PynoTaskStatus.READY;
        // The task id is rebuilt here because it contains docId. It stays null while either id is
        // 5 characters or shorter.
        taskId = generateTaskId();
    }

    @Override
    public boolean isValidatedTask() {
        return !TextUtils.isEmpty(docId)
                && docId.length() > 5
                && !TextUtils.isEmpty(mConversationId)
                && mConversationId.length() > 5;
    }

    @Override
    protected String generateTaskId() {
        if (isValidatedTask())
            return mAction + mConversationId + SPLIT_STRING + docId + SPLIT_STRING + mTimeStamp;
        return null;
    }

    @Override
    protected String buildPostRequest(String fbDtsg) throws Exception {
        JSONObject obj = new JSONObject();
        try {
            JSONObject query = new JSONObject();
            query.put("id", mConversationId);
            // The limit grows with the page and is sent as a string: page 1 asks for 15 messages,
            // and after one loadOlder page 2 asks for 30.
            query.put("message_limit", "" + currentPage * MESSAGE_LIMIT);
            query.put("load_messages", "1");
            // Appending three zeros multiplies the value by 1000 as text, e.g. "1500000000"
            // becomes "1500000000000".
            query.put("before", mTimeStamp + "000");

            JSONObject subObj = new JSONObject();
            subObj.put("doc_id", docId);
            subObj.put("query_params", query);

            JSONObject querysObj = new JSONObject();
            querysObj.put("o0", subObj);

            // queries is sent as a serialized JSON string, not as a nested object.
            obj.put("queries", querysObj.toString());
            obj.put("__a","1");
            obj.put("fb_dtsg", fbDtsg);
        } catch (JSONException e) {
            // The exception is only printed, so a partly filled body is still returned and sent.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
