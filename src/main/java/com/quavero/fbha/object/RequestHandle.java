/*
 * Runs message searches, date queries and search-context loads against the conversation named in
 * the current page URL, and keeps every task it starts in mMessageTasks. Each request reads the
 * conversation id from the URL and drops earlier tasks of the same kind. handleTask then either
 * runs the new task at once on the UI thread or queues it and asks the listener to load the
 * conversation page. When a later request body yields fb_dtsg and a usable doc_id, extractFBDtsg
 * starts the queued tasks with that id. Responses come back through messageRespondCallback, which
 * finds the task by id, lets it render, marks it DONE or ERROR and hides the waiting dialog.
 */
package com.quavero.fbha.object;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.R;
import com.quavero.fbha.enums.LoadingDirection;
import com.quavero.fbha.enums.PynoTaskStatus;
import com.quavero.fbha.fragment.MessageViewFragment;
import com.quavero.fbha.fragment.QueryFragment;
import com.quavero.fbha.fragment.SearchContextFragment;
import com.quavero.fbha.fragment.SearchSnippetFragment;
import com.quavero.fbha.inf.DataAction;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;
import com.quavero.fbha.inf.PynoTask;
import com.quavero.fbha.parser.ParseMessageSearchContext;
import com.quavero.fbha.parser.ParseMessageSearchSnippet;
import com.quavero.fbha.parser.QueryMessageByDatetimeParser;
import com.quavero.fbha.task.QueryMessageByDatetimeTask;
import com.quavero.fbha.task.QueryMessageByDatetimeTaskV180125;
import com.quavero.fbha.task.SearchContextTask;
import com.quavero.fbha.task.SearchSnippetTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RequestHandle {

    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    final private DataAction mDataAction;
    private final Activity mActivity;
    /**
     * Last conversation id read from a page URL; it persists between calls, so a URL that yields
     * no id leaves the previous one in place.
     */
    private String mConversationId;
    /**
     * Whether that conversation is a group thread; set together with mConversationId.
     */
    private boolean mIsThread;
    /**
     * Only the most recent waiting dialog is referenced, so a newer request replaces the one
     * hideWaitingDialog will dismiss.
     */
    private MaterialDialog waitingDialog;
    /**
     * Callbacks find tasks here by task id, and each request type removes its own earlier tasks
     * before adding a new one.
     */
    protected List<PynoTask> mMessageTasks;
    /**
     * Null unless the activity implements ExecuteMessageTaskListener; without it, tasks that would
     * have to wait for a page load are dropped.
     */
    private ExecuteMessageTaskListener mRequestListener;
    /**
     * Maps numeric ids to conversation ids; getConversationIDIfExistV4 reads it.
     */
    private ConcurrentHashMap<String,String> mThreadMapping;
    private static final String TAG = "RequestHandle";
    /**
     * doc_id last accepted by extractFBDtsg; date queries copy it into their params. It is null
     * until one is accepted.
     */
    private String mCurrentDocId;
    /**
     * Static, so the token is shared by every instance and outlives the activity.
     */
    public static String sFBDtsg;

    public RequestHandle(Activity activity, DataAction dataAction){
        mActivity = activity;
        mDataAction = dataAction;
        mMessageTasks = new ArrayList<>();
        mThreadMapping = new ConcurrentHashMap<>();
        if(activity instanceof ExecuteMessageTaskListener){
            mRequestListener =(ExecuteMessageTaskListener) activity;
        }
    }

    /**
     * The dialog accepts 2 to 20 characters and hands the input, with the current URL, to
     * handleSearch. For a user that fails isValidatedUser, or if building the dialog throws, only
     * a retry toast is shown.
     */
    public void showSearchBox(final String curl){
        if(mDataAction.isValidatedUser()) {
            try {
                new MaterialDialog.Builder(mActivity)
                        .inputRangeRes(2, 20, R.color.redPrimaryDark)
                        .positiveColorRes(R.color.splashEnd)
                        .widgetColorRes(R.color.splashEnd)
                        .input(null, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                                handleSearch(charSequence.toString(), curl);
                            }
                        })
                        .show();
            } catch (Exception ex) {
                IOUtils.log(TAG, ex);
                Toast.makeText(mActivity, R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
            }
        } else{
            Toast.makeText(mActivity, R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleSearch(String content,final String curl){
        if(!mDataAction.isValidatedUser()){
            return;
        }
        // Phrases shorter than two characters get a toast and no request.
        if (TextUtils.isEmpty(content)||content.length()<2) {
            Toast.makeText(mActivity, R.string.more_2character, Toast.LENGTH_SHORT).show();
        } else {
            // Shown before sending so that handleTask or finishLoadMessage can hide it again.
            waitingDialog = IOUtils.showWaitingDialog(mActivity, R.string.please_wait);
            sendSearchQuery(content,curl);
            View view = mActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void sendSearchQuery(String query, final String curl) {
        // Refreshes mConversationId and mIsThread from the URL; the new task is built from both.
        mConversationId = getConversationIDIfExist(curl);

        // Iterates backwards so removing an index does not skip the element that follows; only
        // SearchSnippetTask entries are removed.
        for (int i = mMessageTasks.size() - 1;i>= 0; i--) {
            if (mMessageTasks.get(i) instanceof SearchSnippetTask) {
                mMessageTasks.remove(i);
            }
        }
        handleTask(curl, new SearchSnippetTask(mConversationId,mIsThread, query, mRequestListener));
    }

    /**
     * Posts execute to the UI thread, so callers on other threads may use it; a null task is
     * ignored.
     */
    private void executeTask(final PynoTask task){
        if(task!=null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.execute();
                }
            });
        }
    }


    /**
     * Every task still reporting isQueued gets the doc_id, is set READY and started; other tasks
     * are left as they are.
     */
    public void executeQueuedTasks(String docId){
        for(PynoTask task :mMessageTasks){
            if(task.isQueued()){
                task.updateParam("doc_id",docId);
                task.setStatus(PynoTaskStatus.READY);
                executeTask(task);
            }
        }
    }

    /**
     * Reads the tid parameter of a messages read URL. With a single id it keeps only digits, flags
     * a thread when it starts with "id.", and looks the digits up in mThreadMapping, which sets
     * mConversationId to null when no mapping exists. Two-part tids leave both fields unchanged.
     */
    public String getConversationIDIfExistV4(String curl){
        if(curl.contains("m.facebook.com/messages/read")
                && curl.contains("tid=")){
            Uri uri = Uri.parse(curl);
            String value = uri.getQueryParameter("tid");
            String[] arr = value.split(":");
            if(arr.length == 1 ){
                String conversationId = arr[0].replaceAll("[^0-9]","");
                mIsThread = arr[0].startsWith("id.");
                mConversationId = mThreadMapping.get(conversationId);
            }
        }
        return mConversationId;
    }


    public String getConversationIDIfExist(String curl){
        return getConversationIDIfExistV5(curl);
    }

    // tid holds one id or two ids separated by ':'; a "cid.g" prefix marks a group thread
    private String getConversationIDIfExistV5(String curl){
        if(curl.contains("m.facebook.com/messages/read")
                 && curl.contains("tid=")){
            Uri uri = Uri.parse(curl);
            String value = uri.getQueryParameter("tid");
            String[] arr = value.split(":");
            // Example: tid=cid.g123 gives a group thread with id 123.
            if(arr.length == 1 ){
                mIsThread = value.startsWith("cid.g");
                mConversationId = arr[0].replaceAll("[^0-9]","");
            } else if(arr.length == 2){
                mIsThread = value.startsWith("cid.g");
                String id = arr[0].replaceAll("[^0-9]","");
                if(id!=null) {
                    // With two ids, the conversation is the one that is not the signed-in user:
                    // tid 111:222 with user 111 gives 222, and with user 333 gives 111.
                    mConversationId = id.equals(mDataAction.getUserId()) ? arr[1].replaceAll("[^0-9]", "") : id;
                }
            }

        }
        Log.e("getConversationID","mConversationId: "+ mConversationId);
        return mConversationId;
    }

    public void extractMappingThreadIds(String jsonString){
        extractMappingThreadIdsV5(jsonString);
    }


    private void extractMappingThreadIdsv4(String jsonString){
        if(!TextUtils.isEmpty(jsonString)) {
            String[] parents = jsonString.split(",");
            for (int k = 0; k < parents.length; k++) {
                String[] children = parents[k].split("_");
                if (children.length > 1) {
                    if (!TextUtils.isEmpty(children[1])) {
                        mThreadMapping.put(children[0], children[1]);
                        Log.e("dana-extractMapping",children[0]+" : "+children[1]);
                    }
                }
            }
        }
    }

    private void extractMappingThreadIdsV5(String jsonString){

    }

    /**
     * If the new task rejects its own parameters, a retry toast is shown and nothing is queued.
     * Otherwise the waiting dialog opens and mCurrentDocId is copied into the params before
     * handleTask.
     */
    public void queryByTimeStamp(String datetime, String curl){
        mConversationId = getConversationIDIfExist(curl);
        // remove old tasks
        for(int i = mMessageTasks.size()-1;i>=0;i--){
            if(mMessageTasks.get(i) instanceof QueryMessageByDatetimeTask){
                mMessageTasks.remove(i);
            }
        }
        PynoTask pynoTask = new QueryMessageByDatetimeTaskV180125(mConversationId,
                mIsThread, datetime, mRequestListener,mDataAction.getUserId());
        if(pynoTask.isValidatedTask()){
            waitingDialog = IOUtils.showWaitingDialog(mActivity, R.string.please_wait);
            pynoTask.updateParam("doc_id",mCurrentDocId);
            handleTask(curl, pynoTask);
        } else{
            Toast.makeText(mActivity, R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Off the message home page a task cannot run yet. The list is cleared so only this task stays
     * queued, and the conversation page is loaded; executeQueuedTasks starts it later, once
     * extractFBDtsg finds a doc_id. Without a listener the task is dropped and the waiting dialog is
     * hidden, as it is without a conversation id. On the home page the task runs at once and joins
     * the tasks already listed.
     */
    private void handleTask(String curl,PynoTask pynoTask) {
        // mConversationId is null when no URL so far has produced an id; the request then ends
        // with a toast and the waiting dialog is hidden.
        if (mConversationId == null || pynoTask == null) {
            Toast.makeText(mActivity, R.string.conversation_undefined, Toast.LENGTH_SHORT).show();
            hideWaitingDialog();
            return;
        }
        // Conversation page URL for the current id; it is loaded only when the task has to wait.
        String url = mActivity.getString(R.string.message_conversation, mConversationId);
        // Substring test on the URL. loadSearchedConversation passes the home string itself, so
        // its tasks always take the immediate branch.
        if (!curl.contains(mActivity.getString(R.string.message_home_conversation))) {
            if (mRequestListener != null) {
                mMessageTasks.clear();
                pynoTask.setStatus(PynoTaskStatus.QUEUED);
                mMessageTasks.add(pynoTask);
                mRequestListener.loadUrl(url, false);
            } else {
                hideWaitingDialog();
            }
        } else {
            pynoTask.setStatus(PynoTaskStatus.READY);
            mMessageTasks.add(pynoTask);
            executeTask(pynoTask);
        }
    }

    /**
     * A failed render gives a long toast and ERROR, otherwise DONE. finishExecute then runs on the
     * UI thread and the dialog is hidden. With a null task (unknown id), the dialog is still
     * hidden, and the toast still shows on failure.
     */
    public void finishLoadMessage(final PynoTask pynoTask,boolean failedMessage){
        if (failedMessage) {
            Toast.makeText(mActivity, R.string.error_respond_message, Toast.LENGTH_LONG).show();
            if(pynoTask!=null){
                pynoTask.setStatus(PynoTaskStatus.ERROR);
            }

        }else{
            if(pynoTask!=null) {
                pynoTask.setStatus(PynoTaskStatus.DONE);
            }
        }
        try {
            if(pynoTask!=null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pynoTask.finishExecute();
                    }
                });
            }
        } catch (Exception e) {
            IOUtils.log(TAG, e);
        }
        hideWaitingDialog();
    }

    /**
     * The isShowing check runs on the calling thread; only the dismiss is posted to the UI thread.
     */
    public void hideWaitingDialog(){
        if(waitingDialog!=null&&waitingDialog.isShowing()){
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                    }
                });
            }catch (Exception ex){
                IOUtils.log(TAG, ex);
            }
        }
    }

    /**
     * renderResult runs on the calling thread, and a true result means the response could not be
     * parsed. An unknown task id gives a null task, which finishLoadMessage treats as success.
     */
    public void messageRespondCallback(final String value, String taskId) {
        final PynoTask pynoTask = getTaskById(taskId);
        boolean failedMessage = false;
        if(pynoTask!=null) {
           failedMessage = pynoTask.renderResult(value);
        }
        final boolean finalCouldNotParse = failedMessage;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               finishLoadMessage(pynoTask,finalCouldNotParse);
            }
        });
    }

    /**
     * Linear scan where the first match wins; a null or empty id returns null without scanning.
     */
    public PynoTask getTaskById(String id){
        if(!TextUtils.isEmpty(id)){
            for(PynoTask task: mMessageTasks){
                if(id.equals(task.getTaskId())){
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Only the first task the fragment claims through matchingTask is asked for older messages; a
     * null fragment does nothing.
     */
    public void loadMoreMessages(QueryFragment queryMsgFragment) {
        for(PynoTask task: mMessageTasks){
            if(queryMsgFragment!=null&&queryMsgFragment.matchingTask(task)){
                task.loadOlder(queryMsgFragment);
                break;
            }
        }
    }

    /**
     * Same matching as loadMoreMessages, passing the reference timestamp to the first claimed
     * task.
     */
    public void loadNewerMessages(QueryFragment queryMsgFragment,String referenceTimestamp) {
        for(PynoTask task: mMessageTasks){
            if(queryMsgFragment!=null&&queryMsgFragment.matchingTask(task)){
                task.loadNewer(queryMsgFragment,referenceTimestamp);
                break;
            }
        }
    }

    /**
     * Looks up a fragment registered under the task's tag. If none exists, one is created by
     * parser type, and an unknown parser type returns before any transaction.
     */
    public void displayMessagesByType(List<Message> messages, final ParseMessage parseMessage) {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        boolean backstackRequired = false;
        final PynoTask pynoTask = parseMessage.getTask();
        String tag = pynoTask.getTagName();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if(fragment == null){
            try {
                if (parseMessage instanceof ParseMessageSearchContext) {
                    fragment = SearchContextFragment.newInstance(messages);
                } else if (parseMessage instanceof ParseMessageSearchSnippet) {
                    fragment = SearchSnippetFragment.newInstance(messages);
                } else if (parseMessage instanceof QueryMessageByDatetimeParser) {
                    fragment = MessageViewFragment.newInstance(messages);
                }else{
                    return;
                }
                // If newInstance throws, fragment stays null and no transaction follows.
                backstackRequired = true;
            }catch (Exception ex){
                IOUtils.log(TAG,ex);
            }
        } else if(fragment instanceof QueryFragment && pynoTask != null){
            final QueryFragment queryFragment = (QueryFragment)fragment;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    queryFragment.addMessages(messages,pynoTask);
                }
            });

            if(pynoTask.getLoadingDirection()== LoadingDirection.CENTER){
                backstackRequired = true;
            }
        }

        if(fragment!=null){
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.message_content_view, fragment, tag);
                if (backstackRequired) {
                    transaction.addToBackStack(tag);
                }
                // commitAllowingStateLoss lets the replace proceed after the activity state was
                // saved, and executePendingTransactions applies it immediately.
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
                IOUtils.hideKeyboard(mActivity);
            } catch (Exception e) {
                IOUtils.log(TAG, e);
            }
        }
    }

    /**
     * The cid argument is passed to the task but not stored in mConversationId. handleTask checks
     * that field, so an id from an earlier URL must already exist. Only earlier SearchContextTask
     * entries are removed.
     */
    public void loadSearchedConversation(String query, String cid, boolean isThread,QueryFragment queryMsgFragment) {
        waitingDialog = IOUtils.showWaitingDialog(mActivity, R.string.please_wait);
        for(int i = mMessageTasks.size() -1;i>= 0;i--){
            if(mMessageTasks.get(i) instanceof SearchContextTask){
                mMessageTasks.remove(i);
            }
        }

        SearchContextTask task = new SearchContextTask(cid,isThread,query,mRequestListener,mDataAction.getUserId());
        handleTask(mActivity.getString(R.string.message_home_conversation),task);
    }

    /**
     * Returns true when the web view should handle back. With no back stack entries, it hides root
     * and returns true. With exactly one, it hides root, pops and returns true. With more, it pops
     * and returns false. A null root skips all of this and returns true.
     */
    public boolean canBackWeb(View root) {
        boolean value = true;
        if (root != null) {
            final FragmentManager fragmentManager = mActivity.getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                value = fragmentManager.getBackStackEntryCount() == 1;
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    root.setVisibility(View.GONE);
                }
                // The pop is posted to a Handler on the current thread's looper, so it runs after
                // the current event completes.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        fragmentManager.popBackStack();
                    }
                });
            } else {
                root.setVisibility(View.GONE);
            }
        }
        return value;
    }

    /**
     * Splits the body into a key map and stores fb_dtsg statically. If the queries field is JSON
     * whose o0 entry has doc_id and query_params.id, and the doc_id passes isValidDocId, that id
     * becomes mCurrentDocId and starts the queued tasks. A parse error is logged; a token already
     * stored by then stays.
     */
    public void extractFBDtsg(String body){
        if(!TextUtils.isEmpty(body)&&body.contains("fb_dtsg")){
            try {
                Map<String,String> map = IOUtils.splitQuery(body);
                if(map.containsKey("fb_dtsg")){
                    String value = map.get("fb_dtsg");
                    Log.e("dana-fb_dtsg:","token received");
                    // Stored even when empty, which replaces any earlier token and skips the
                    // doc_id step.
                    sFBDtsg = value;
                    if(!TextUtils.isEmpty(sFBDtsg)) {
                        String queryKey = "queries";
                        if(map.containsKey(queryKey)){
                            String query = map.get(queryKey);
                            if(!TextUtils.isEmpty(query)){
                                JSONObject jsonObject = new JSONObject(query);
                                String firstKey = "o0";
                                if(jsonObject.has(firstKey)){
                                    JSONObject firstObject = jsonObject.getJSONObject(firstKey);
                                    String docIdKey = "doc_id";
                                    String query_paramsKey = "query_params";
                                    if(firstObject.has(docIdKey)&firstObject.has(query_paramsKey)){
                                        JSONObject query_params = firstObject.getJSONObject(query_paramsKey);
                                        String idKey = "id";
                                        if(query_params!=null && query_params.has(idKey)){
                                           String docId = firstObject.getString(docIdKey);
                                            if(isValidDocId(docId)){
                                                //send now,
                                                mCurrentDocId = docId;
                                                executeQueuedTasks(docId);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                Log.e("dana-getFBDtsg-error","not parse fb_dtsg");
            }
        }
    }

    public String getFBDtsg(){
        return sFBDtsg;
    }

    /**
     * Accepts ids longer than six characters: "1234567" passes, "123456" does not.
     */
    private boolean isValidDocId(String docId){
        return !TextUtils.isEmpty(docId) && docId.length()>6;
    }

}
