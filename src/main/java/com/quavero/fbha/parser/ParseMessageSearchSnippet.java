/*
 * Turns search-snippet responses into SnippetMessage objects for one query and one conversation.
 * buildGotMessages strips the prefix, walks the payload to the snippet array, and passes each
 * snippet to extractMessage. extractMessage builds a SnippetMessage from the body, id and author,
 * then sets its send time from the timestamp. Users here are not cached, and every message is
 * marked as not mine.
 */
package com.quavero.fbha.parser;

import android.text.TextUtils;
import android.util.Log;

import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.models.User;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.object.SnippetMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * process on response message from Search message snippet.
 * Messages are read from payload.search_snippets[query][conversationId].snippets.
 */
public class ParseMessageSearchSnippet extends ParseMessageImpl {
	private static final String TAG = "ParseMessageSearchSnippet";
	private String query;

	public ParseMessageSearchSnippet(String query, String conversationId, boolean hasThreadKey) {
		super(conversationId, hasThreadKey);
		this.query = query;
	}

	@Override
	public List<Message> buildGotMessages(String respondText) throws JSONException {
		Log.e("ParseSearchSnippet", "respond text :" + respondText + "\r\nend of respond text");
		if (!TextUtils.isEmpty(respondText)) {
			List<Message> messages = new ArrayList<Message>();
			// The same anchored prefix strip as the base class.
			final String json = respondText.replaceFirst("^for \\(;;\\);", "");
			JSONObject obj = new JSONObject(json);
			final JSONObject messagePayload = obj.getJSONObject("payload");
			final JSONObject search_snippets = messagePayload.getJSONObject("search_snippets");
			// The query and conversation id are themselves JSON keys, so they must match the
			// response exactly or getJSONObject throws.
			final JSONObject query_snippet = search_snippets.getJSONObject(query);
			final JSONObject conv_snippet = query_snippet.getJSONObject(mConversationId);
			final JSONArray messageNodes = conv_snippet.getJSONArray("snippets");
			for (int i = 0; i < messageNodes.length(); i++) {
				final JSONObject messageObject = messageNodes.getJSONObject(i);
				final Message msg = extractMessage(messageObject);
				if (msg != null) {
					messages.add(msg);
				}
			}
			return messages;
		}
		return null;
	}

	@Override
	public Message extractMessage(JSONObject messageObject) throws JSONException {
		User user = extractUser(messageObject);
		final String body = messageObject.getString("body");
		// extractUser always creates the User with isMe false, so every snippet shows as a
		// left-hand message with its icon.
		boolean isMe = user != null ? user.isMe() : false;
		String id = messageObject.getString("message_id");
		Message msg = new SnippetMessage.Builder()
				.setConversationId(mConversationId)
				.setIsThread(isThread)
				.setMessageId(id)
				.setUser(user)
				.setMessageText(body)
				.setRightMessage(isMe)
				.hideIcon(isMe)
				.build();
		Calendar sendDate = Calendar.getInstance();
		// The timestamp is read twice: the raw string goes to setTimestamp, and the long, taken as
		// epoch milliseconds, goes to the calendar. A value getLong cannot parse throws.
		final String timestamp = messageObject.getString("timestamp");
		long ts = messageObject.getLong("timestamp");// miliseconds
		sendDate.setTime(new Date(ts));
		msg.setCreatedAt(sendDate);
		msg.setTimestamp(timestamp);
		return msg;
	}

	private User extractUser(JSONObject msgObject) {
		User user = null;
		try {
			// A missing author is logged and gives a null user, and the message is still built
			// with that null user.
			final String senderId = msgObject.getString("author");
			if (!TextUtils.isEmpty(senderId)) {
				user = new User(senderId, false);
			}
		} catch (JSONException e) {
			IOUtils.log(TAG, e);
		}
		return user;
	}
}
