/*
 * Turns response text into Message lists. initParams binds a PynoTask, extractMessage reads one
 * JSON object, and buildGotMessages parses a whole response. Both parse methods may throw
 * JSONException on bad input.
 */
package com.quavero.fbha.inf;

import com.github.norlafen.chatmessageview.models.Message;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface ParseMessage {

    void initParams(PynoTask task);
    PynoTask getTask();

    // parse
    Message extractMessage(JSONObject jsonMessage) throws JSONException;

    // build messages from response
    List<Message> buildGotMessages(String response) throws JSONException;
}
