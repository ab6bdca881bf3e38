/*
 * A search-context variant that takes its message array from payload.graphql_payload and caches
 * one User per sender. The inherited buildGotSearchContextMessages drives the parse. This class
 * changes only where the array is found and how each node's text and sender are read.
 */
package com.quavero.fbha.parser;

import android.text.TextUtils;

import com.github.norlafen.chatmessageview.models.User;
import com.quavero.fbha.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseMessageSearchContextV180125 extends ParseMessageSearchContext {
	protected static final String TAG = "ParseMessageSearchContextV180125";

	public ParseMessageSearchContextV180125(String messageId, String conversationId, boolean isThread, String myId) {
		super(messageId, conversationId, isThread, myId);
		// Replaces the inherited mTimestampField value after the super constructor has run.
		mTimestampField = "timestamp_precise";
	}

	@Override
	protected JSONArray loadContextMessages(JSONObject obj) throws JSONException {
		final JSONObject messagePayload = obj.getJSONObject("payload");
		final boolean hasIt = messagePayload.has("graphql_payload");
		final JSONArray messageNodes;
		// An absent or JSON-null graphql_payload gives an empty array, so the caller returns an
		// empty list instead of throwing; payload itself is still required.
		if (hasIt && !messagePayload.isNull("graphql_payload")) {
			messageNodes = messagePayload.getJSONArray("graphql_payload");
		} else {
			messageNodes = new JSONArray();
		}
		return messageNodes;
	}

	@Override
	protected String extractMessageText(JSONObject messageObject) throws JSONException {
		// A node without "message" yields empty text, but a "message" object that lacks "text"
		// makes getString throw.
		if (messageObject.has("message")) {
			final JSONObject messageBodyObject = messageObject.getJSONObject("message");
			return messageBodyObject.getString("text");
		} else {
			return "";
		}
	}

	@Override
	protected User extractUser(JSONObject msgObject) {
		// Returns null when message_sender or its id is missing or empty. One User is cached per
		// sender id, and isMe when the id is myId, or ends with ":" and myId.
		User user = null;
		try {
			final JSONObject sender = msgObject.getJSONObject("message_sender");
			final String senderId = sender.getString("id");
			if (!TextUtils.isEmpty(senderId)) {
				for (User ur : users) {
					if (senderId.equals(ur.getAuthor())) {
						return ur;
					}
				}
				// Example: with myId "123", a sender id "x:123" is treated as me, while "x:1234"
				// is not.
				user = new User(senderId, !TextUtils.isEmpty(myId) && (senderId.equals(myId) || senderId.endsWith(":" + myId)));
				users.add(user);
			}
		} catch (JSONException e) {
			// A missing sender is only logged, and null is returned to the caller.
			IOUtils.log(TAG, e);
		}
		return user;
	}
}
