/*
 * Searches one conversation for text through the search_snippets endpoint, paging by offset with a
 * fixed page size. The task id includes the search text, so each query gets its own id.
 */
package com.quavero.fbha.task;

import android.text.TextUtils;

import com.quavero.fbha.IOUtils;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.parser.ParseMessageSearchSnippet;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSnippetTask extends ThreadMessageTask {
    private static final String TAG = "SearchSnippetTask";
    private final String mSearchText;
    /**
     * Static and not final, so it is shared by every instance.
     */
    private static int SNIPPET_LIMIT = 10;

    public SearchSnippetTask(String mConversationId, boolean isThread, String searchText,
                             ExecuteMessageTaskListener messageTaskListener) {
        super(mConversationId, isThread, messageTaskListener, new ParseMessageSearchSnippet(searchText, mConversationId, isThread));
        postUrl = "https://www.facebook.com/ajax/mercury/search_snippets.php?dpr=1";

        mAction = "SEARCH";
        this.mSearchText = searchText;
        taskId = generateTaskId();
    }

    @Override
    public boolean isValidatedTask() {
        // The search text needs at least 2 characters, and the conversation id more than 5.
        return !TextUtils.isEmpty(mConversationId)
                && mConversationId.length() > 5

                && !TextUtils.isEmpty(mSearchText)
                && mSearchText.length() > 1;
    }

    @Override
    protected String generateTaskId() {
        if (isValidatedTask())
            return mAction + SPLIT_STRING
                    + mConversationId + SPLIT_STRING
                    + mIsThread + SPLIT_STRING
                    + mSearchText;
        return null;
    }

    @Override
    protected String buildPostRequest(String fBDtsg) throws Exception {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fb_dtsg", fBDtsg);
            obj.put("__a", "1");

            // Page 1 gives offset 0; after one loadOlder, page 2 gives offset 10.
            obj.put("snippetOffset", (currentPage - 1) * SNIPPET_LIMIT);
            obj.put("snippetLimit", SNIPPET_LIMIT);
            obj.put(mIsThread ? "thread_fbid" : "other_user_fbid", mConversationId);
            obj.put("query", mSearchText);
        } catch (JSONException e) {
            IOUtils.log(TAG, e);
        }
        return obj.toString();
    }
}
