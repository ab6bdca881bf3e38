/*
 * Adds the flag that subclasses use to choose between thread and user key names, such as
 * thread_fbid or other_user_fbid, in request bodies and task ids.
 */
package com.quavero.fbha.task;

import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;

public abstract class ThreadMessageTask extends PynoTaskIml {
    protected boolean mIsThread;

    public ThreadMessageTask(String mConversationId,
                             boolean isThread,
                             ExecuteMessageTaskListener messageTaskListener,
                             ParseMessage parseMessage) {
        super(mConversationId, messageTaskListener, parseMessage);
        mIsThread = isThread;
    }
}
