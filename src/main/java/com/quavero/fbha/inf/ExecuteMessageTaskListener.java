/*
 * Lists what a message task asks of its host: run a script string, load a URL, show parsed Message
 * lists, and return the getFBDtsg value.
 */
package com.quavero.fbha.inf;

import com.github.norlafen.chatmessageview.models.Message;

import java.util.List;

public interface ExecuteMessageTaskListener {

    // for execution
    void doExecute(String js);
    void loadUrl(String url, boolean isResourceUrl);
    void displayMessages(List<Message> messageList, ParseMessage parser);

    String getFBDtsg();
}
