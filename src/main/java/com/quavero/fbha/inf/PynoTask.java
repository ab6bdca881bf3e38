/*
 * Declares a loading task with an id and a loading direction. It sets parameters by name through
 * updateParam, which returns a boolean, and tracks ready, validated, status and queued states. It
 * loads older or newer items through a QueryFragment, renders a result string, and offers execute
 * and finishExecute.
 */
package com.quavero.fbha.inf;

import com.quavero.fbha.enums.LoadingDirection;
import com.quavero.fbha.enums.PynoTaskStatus;
import com.quavero.fbha.fragment.QueryFragment;

public interface PynoTask {

    // name for debugging
    String getTagName();
    boolean updateParam(String paraName, String value);

    boolean isValidatedTask();
    boolean isReady();

    void setStatus(final PynoTaskStatus status);
    boolean isQueued();

    void loadOlder(QueryFragment querier);
    void loadNewer(QueryFragment querier, String timestamp);

    String getTaskId();
    LoadingDirection getLoadingDirection();

    // rendering
    boolean renderResult(String result);

    // executing
    void execute();
    void finishExecute();
}
