/*
 * Base for the message parsers. It holds the conversation id, the thread flag and the task set by
 * initParams. Its shared routine strips the response prefix, parses the JSON, takes an array from
 * loadContextMessages and turns each element into a Message through extractMessage, which it
 * leaves to subclasses. A subclass may replace loadContextMessages when the payload has a
 * different layout.
 */
package com.quavero.fbha.parser;

import android.text.TextUtils;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.inf.ParseMessage;
import com.quavero.fbha.inf.PynoTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParseMessageImpl implements ParseMessage {
	protected String mConversationId;
	protected boolean isThread;
	protected PynoTask mTask;

	public ParseMessageImpl(String conversationId, boolean isThread) {
		this.mConversationId = conversationId;
		this.isThread = isThread;
	}

	@Override
	public void initParams(PynoTask task) {
		mTask = task;
	}

	@Override
	public PynoTask getTask() {
		return mTask;
	}

	protected List<Message> buildGotSearchContextMessages(String json) throws JSONException {
		if (!TextUtils.isEmpty(json)) {
			List<Message> messages = new ArrayList<Message>();
			// Removes a leading "for (;;);" so the remainder parses as JSON; the pattern is
			// anchored, so it matches only at the very start.
			json = json.replaceFirst("^for \\(;;\\);", "");
			JSONObject obj = new JSONObject(json);
			final JSONArray messageNodes = loadContextMessages(obj);
			for (int i = 0; i < messageNodes.length(); i++) {
				final JSONObject messageObject = messageNodes.getJSONObject(i);
				final Message msg = extractMessage(messageObject);
				// Nodes that yield null are skipped. Empty or null input returns null, not an
				// empty list, and a missing key throws JSONException.
				if (msg != null) {
					messages.add(msg);
				}
			}
			return messages;
		}
		return null;
	}

	// =================== sub class override===============
	protected JSONArray loadContextMessages(JSONObject obj) throws JSONException {
		// Default layout is payload.mercury_payload.actions; each getter throws if its key is
		// absent.
		final JSONObject messagePayload = obj.getJSONObject("payload");
		final JSONObject mercuryPayload = messagePayload.getJSONObject("mercury_payload");
		final JSONArray messageNodes = mercuryPayload.getJSONArray("actions");
		return messageNodes;
	}

	public String getConversationId() {
		return mConversationId;
	}

	public boolean isThread() {
		return isThread;
	}
}
