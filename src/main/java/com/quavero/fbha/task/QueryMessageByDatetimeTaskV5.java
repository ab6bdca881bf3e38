/*
 * Sends the datetime query to graphqlbatch as one query named "o0", with a doc id that arrives
 * later through updateParam. The DOWN request is the same search-context body as the parent's.
 * Because getPostUrl is overridden, the constructor already picks the graphqlbatch URL.
 */
package com.quavero.fbha.task;

import com.quavero.fbha.IOUtils;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.parser.QueryMessageByDatetimeParserV5;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessageByDatetimeTaskV5 extends QueryMessageByDatetimeTask {

    /**
     * Stays null until updateParam receives "doc_id". Putting a null value with org.json leaves
     * the doc_id key out of the query.
     */
    private String mDocId = null;

    public QueryMessageByDatetimeTaskV5(String mConversationId, boolean isThread, String mTimeStamp, ExecuteMessageTaskListener messageTaskListener, String myId) {
        super(mConversationId, isThread, mTimeStamp, messageTaskListener, myId);
        // Replaces the parser the parent constructor created and initialised.
        mParseMessage = new QueryMessageByDatetimeParserV5(myId, mConversationId, isThread);
        mParseMessage.initParams(this);
    }

    @Override
    public boolean updateParam(String param, String value) {
        // Other parameters are ignored, and the method returns true either way.
        if ("doc_id".equals(param)) {
            mDocId = value;
        }
        return true;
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
                    postUrl = getPostUrl();
                    JSONObject query = new JSONObject();
                    query.put("id", mConversationId);
                    // Sent as a number, e.g. page 2 gives 30.
                    query.put("message_limit", currentPage * MESSAGE_LIMIT);
                    query.put("load_messages", 1);
                    query.put("load_read_receipts", true);
                    // Three zeros appended, as in the parent's timestamp handling.
                    query.put("before", mTimeStamp + "000");

                    JSONObject subObj = new JSONObject();
                    subObj.put("query_params", query);
                    subObj.put("doc_id", mDocId);

                    JSONObject querysObj = new JSONObject();
                    querysObj.put("o0" , subObj);

                    // Serialized to a string, not nested as an object.
                    obj.put("queries", querysObj.toString());
                    break;
                case DOWN:
                    postUrl = SEARCH_CONTEXT_URL;
                    obj.put("message_id", mLastMessageId);
                    obj.put(mIsThread ? "thread_fbid" : "other_user_fbid", mConversationId);
                    obj.put("limit", PAGE_LIMIT);
                    obj.put("direction", "down");
                    break;
            }
        } catch (JSONException e) {
            IOUtils.log(TAG, e);
        }
        return obj.toString();
    }

    @Override
    protected String getPostUrl() {
        return "https://www.facebook.com/api/graphqlbatch/";
    }
}
