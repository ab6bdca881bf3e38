/*
 * Base for message tasks that build a request body, splice it into a shared JavaScript template
 * and hand the script to the listener to run. Status moves through QUEUED, READY, RUNNING and
 * ERROR. execute only proceeds when the subclass validates the task and the status is READY.
 * loadOlder and loadNewer raise page counters, set the direction, mark the task READY and call
 * execute. finishExecute rolls back the direction counter after an error. Results come back
 * through renderResult, which parses them with the ParseMessage and passes any message list to the
 * listener.
 */
package com.quavero.fbha.task;

import android.text.TextUtils;
import android.util.Log;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.enums.LoadingDirection;
import com.quavero.fbha.enums.PynoTaskStatus;
import com.quavero.fbha.fragment.QueryFragment;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;
import com.quavero.fbha.inf.PynoTask;

import java.util.List;

import org.json.JSONException;

public abstract class PynoTaskIml implements PynoTask {
    protected static final String SEARCH_CONTEXT_URL = "https://www.facebook.com/ajax/mercury/search_context.php?dpr=1.5";
    /**
     * Separator placed between the parts of subclass task ids.
     */
    protected static final String SPLIT_STRING = "_____";
    /**
     * Messages per page; subclasses multiply it by currentPage to get a cumulative limit.
     */
    protected static final int MESSAGE_LIMIT = 15;
    protected static int LIMIT = 6;
    protected static int PAGE_LIMIT = 10;
    /**
     * Script template in which execute replaces zzzzz with the URL, xxxxx with the body and yyyyy
     * with the task id. If it is still null when execute runs, the NullPointerException is caught
     * there and the task ends as ERROR.
     */
    public static String sSendingPostJs;
    private static final String TAG = "PynoTaskIml";
    protected String postUrl;
    protected PynoTaskStatus mStatus;
    protected ParseMessage mParseMessage;
    protected String mAction;
    protected String mConversationId;
    protected String taskId;
    protected ExecuteMessageTaskListener mExecuteMessageTaskListener;
    /**
     * Starts at 1, and only loadOlder raises it.
     */
    protected int currentPage;
    protected LoadingDirection mLoadingDirection;

    /**
     * This attributes for {@link LoadingDirection#UP}
     */
    protected int currentUpPage;
    /**
     * This attributes for {@link LoadingDirection#DOWN}
     */
    protected int currentDownPage;
    protected String mLastMessageId;
    protected QueryFragment mQueryFragment;

    public PynoTaskIml(String mConversationId,
                       ExecuteMessageTaskListener messageTaskListener,
                       ParseMessage parseMessage) {
        this.mConversationId = mConversationId;
        mExecuteMessageTaskListener = messageTaskListener;
        mParseMessage = parseMessage;
        // The parser receives this task before any subclass constructor has set postUrl, mAction
        // or taskId.
        this.mParseMessage.initParams(this);
        currentPage = 1;
        mLoadingDirection = LoadingDirection.CENTER;
        currentUpPage = 0;
        currentDownPage = 0;
    }

    @Override
    public String getTagName() {
        if (mQueryFragment != null) {
            mQueryFragment.getId();
        }
        return getClass().getSimpleName();
    }

    @Override
    public LoadingDirection getLoadingDirection() {
        return mLoadingDirection;
    }

    @Override
    public void execute() {
        // A subclass constructor that sets no status leaves mStatus null, so the first plain
        // execute only queues the task; loadOlder and loadNewer set READY first.
        if (isValidatedTask() && isReady()) {
            mStatus = PynoTaskStatus.RUNNING;
            try {
                String fBDtsg = null;
                if (mExecuteMessageTaskListener != null){
                    fBDtsg = mExecuteMessageTaskListener.getFBDtsg();
                }
                // An empty token aborts before the body is built. The exception is logged below
                // and the task ends as ERROR.
                if(TextUtils.isEmpty(fBDtsg)){
                    throw new Exception("fBDtsg must not empty");
                }
                String sendingData = buildPostRequest(fBDtsg);
                if (!TextUtils.isEmpty(sendingData)) {
                    String jsString = sSendingPostJs.replace("zzzzz", postUrl)
                            .replace("xxxxx", sendingData)
                            .replace("yyyyy", taskId);
                    // the request body carries the fb_dtsg token, so only its size is logged
                    Log.e("dev-sendingData", "length " + sendingData.length());

                    // Line breaks are removed so the whole function fits in a single javascript:
                    // URL.
                    String script = "javascript:(function () {" + jsString.replaceAll("[\n\r]", "") + "})()";
                    if (mExecuteMessageTaskListener != null) {
                        // On success the status stays RUNNING; nothing on this path calls
                        // finishExecute.
                        mExecuteMessageTaskListener.doExecute(script);
                    }
                } else {
                    throw new Exception("sending data is empty");
                }
            } catch (Exception e) {
                IOUtils.log(TAG, e);
                setStatus(PynoTaskStatus.ERROR);
                finishExecute();
            }
        } else {
            // This also overwrites RUNNING, so calling execute again while a request is in flight
            // marks the task QUEUED.
            setStatus(PynoTaskStatus.QUEUED);
        }
    }

    protected abstract String buildPostRequest(String fBDtsg) throws Exception;

    @Override
    public boolean isValidatedTask() {
        // With this default a subclass that does not override it never executes.
        return false;
    }

    @Override
    public boolean isReady() {
        return mStatus == PynoTaskStatus.READY;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    protected abstract String generateTaskId();

    @Override
    public boolean isQueued() {
        return mStatus == PynoTaskStatus.QUEUED;
    }

    @Override
    public void setStatus(PynoTaskStatus status) {
        mStatus = status;
    }

    @Override
    public void finishExecute() {
        if (mStatus == PynoTaskStatus.ERROR) {
            // After an error the counter raised by the last loadOlder or loadNewer is lowered,
            // e.g. currentUpPage goes from 1 back to 0, so a retry asks for the same amount.
            switch (mLoadingDirection) {
                case CENTER:
                    break;
                case UP:
                    currentUpPage--;
                    break;
                case DOWN:
                    currentDownPage--;
                    break;
            }
        }
        if (mQueryFragment != null) {
            mQueryFragment.hideLoadingProgress(mLoadingDirection);
        }
    }

    @Override
    public void loadOlder(QueryFragment queryFragment) {
        mQueryFragment = queryFragment;
        setStatus(PynoTaskStatus.READY);
        // Both counters rise. Limit-based subclasses then ask for page 2 × 15 = 30 messages.
        currentPage++;
        currentUpPage++;
        mLoadingDirection = LoadingDirection.UP;
        execute();
    }

    @Override
    public void loadNewer(QueryFragment queryFragment, String lastMessageId) {
        mQueryFragment = queryFragment;
        // Kept for subclasses that build DOWN requests around this message id.
        mLastMessageId = lastMessageId;
        setStatus(PynoTaskStatus.READY);
        currentDownPage++;
        mLoadingDirection = LoadingDirection.DOWN;
        execute();
    }

    @Override
    public boolean updateParam(String key, String value) {
        // By default every parameter is ignored and accepted.
        return true;
    }

    @Override
    public boolean renderResult(String messageResult) {
        try {
            return parseAndDisplayResults(messageResult);
        } catch (JSONException e) {
            IOUtils.log(TAG, e);
        }
        return true;
    }

    protected boolean parseAndDisplayResults(String messageResult) throws JSONException {
        boolean readingComplete = false;
        List<Message> msgList = mParseMessage.buildGotMessages(messageResult);
        // A null list means nothing more to read. An empty non-null list is still displayed and
        // returns false.
        if (msgList != null) {
            // signal to show news message
            mExecuteMessageTaskListener.displayMessages(msgList, mParseMessage);
        } else {
            readingComplete = true;
        }
        return readingComplete;
    }
}
