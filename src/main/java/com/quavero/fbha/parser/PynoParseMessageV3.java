/*
 * Turns a recent-messages response into chat Message objects. buildGotMessages parses only the
 * first CRLF-separated chunk, walks o0.data.message_thread.messages.nodes and converts each node
 * with extractMessage. It then adjusts neighboring messages that share a time text. extractMessage
 * sets the text, send time and image and sticker attachments, and extractUser resolves the sender
 * through the users list.
 */
package com.quavero.fbha.parser;

import android.text.TextUtils;
import android.util.Log;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.models.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * process response for http request of recent messages for a conversation by conversationId
 */
public class PynoParseMessageV3 extends ParseMessageImpl {
	protected String myId;
	/**
	 * This cache lives as long as the parser instance, so repeated parses reuse the same User
	 * objects for each sender id.
	 */
	protected List<User> users;

	/**
	 * @param myId     current user which is logining
	 * @param threadId current conversation identity
	 * @param isThread mark flag if conversation is thread
	 */
	public PynoParseMessageV3(String myId, String threadId, boolean isThread) {
		super(threadId, isThread);
		this.myId = myId;
		users = new ArrayList<User>();
	}

	@Override
	public List<Message> buildGotMessages(String respondText) throws JSONException {
		Log.e("PynoParseMessageV3", "respond text :" + respondText + "\r\nend of respond text");
		if (!TextUtils.isEmpty(respondText)) {
			// Only the first chunk is parsed. split on non-empty input always returns at least one
			// element, so later chunks are ignored.
			final String[] jsonChunks = respondText.split("\r\n");
			if (jsonChunks.length > 0) {
				JSONObject obj = new JSONObject(jsonChunks[0]);
				List<Message> messages = new ArrayList<Message>();
				final JSONObject o0Object = obj.getJSONObject("o0");
				final JSONObject dataPayload = o0Object.getJSONObject("data");
				final JSONObject threadObject = dataPayload.getJSONObject("message_thread");
				final JSONObject messagesObject = threadObject.getJSONObject("messages");
				final JSONArray messageNodes = messagesObject.getJSONArray("nodes");
				int size = messageNodes.length();
				Message previous = null;
				for (int i = 0; i < size; i++) {
					final JSONObject messageObject = messageNodes.getJSONObject(i);
					final Message msg = extractMessage(messageObject);
					if (msg != null) {
						messages.add(msg);
						// Example: A at 10:01, A at 10:01, B at 10:01. The second and third
						// messages hide their time. The first hides its icon because the second
						// has the same author. The second keeps its icon because B differs.
						if (previous != null) {
							final String time = msg.getTimeText();
							String preTime = previous.getTimeText();
							if (preTime.equals(time)) {
								/**
								 * hide time on current message
								 */
								msg.setHideTime(true);
								// getUser cannot be null here because extractMessage throws
								// whenever it has no user.
								if (msg.getUser().getAuthor().equals(previous.getUser().getAuthor())) {
									previous.setIconVisibility(false);
								}
							}
						}
						previous = msg;
					}
				}
				return messages;
			}
		}
		return null;
	}

	@Override
	public Message extractMessage(JSONObject messageObject) throws JSONException {
		final User user = extractUser(messageObject);
		if (user == null) {
			// Unlike the other parsers, a node whose sender cannot be resolved aborts the whole
			// parse.
			throw new JSONException("can not identify message user");
		}

		String body = messageObject.getString("snippet");
		Message msg = new Message.Builder()
				.setUser(user)
				.setMessageText(body)
				.setRightMessage(user.isMe())
				.hideIcon(user.isMe())
				.build();
		final String timestampAbsolute = messageObject.getString("timestamp_precise");
		Calendar sendDate = Calendar.getInstance();
		// timestamp_precise is read as epoch milliseconds for the calendar, and its raw string is
		// kept unchanged.
		long time = messageObject.getLong("timestamp_precise");
		sendDate.setTime(new Date(time));
		msg.setCreatedAt(sendDate);
		msg.setTimestamp(timestampAbsolute);
		/**
		 * attachments
		 */
		if (messageObject.has("blob_attachments")) {
			final JSONArray attachmentArray = messageObject.getJSONArray("blob_attachments");
			if (attachmentArray != null) {
				final int num = attachmentArray.length();
				for (int i = 0; i < num; i++) {
					final JSONObject attachmentNode = attachmentArray.getJSONObject(i);
					if (attachmentNode != null) {
						JSONObject imagePreview = null;
						// large_preview is preferred. Otherwise "preview" is required, and
						// getJSONObject throws when neither key is present.
						if (attachmentNode.has("large_preview")) {
							imagePreview = attachmentNode.getJSONObject("large_preview");
						} else {
							imagePreview = attachmentNode.getJSONObject("preview");
						}
						if (imagePreview != null) {
							final Attachment att = new Attachment(imagePreview.getString("uri"));
							msg.addAttachment(att);
						}
					}
				}
			}
		}
		// The isNull check is needed because the key can hold JSON null. A sticker with a url
		// clears the text, so the message shows only attachments.
		if (messageObject.has("sticker") && !messageObject.isNull("sticker")) {
			final JSONObject stickerNode = messageObject.getJSONObject("sticker");
			if (stickerNode != null) {
				if (stickerNode.has("url")) {
					msg.setMessageText("");
					final Attachment att = new Attachment(stickerNode.getString("url"));
					msg.addAttachment(att);
				}
			}
		}
		return msg;

	}

	private User extractUser(JSONObject msgObject) {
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
				// isMe when the id is myId, or ends with ":" and myId.
				user = new User(senderId, !TextUtils.isEmpty(myId) && (senderId.equals(myId) || senderId.endsWith(":" + myId)));
				users.add(user);
			}
		} catch (JSONException e) {
			// The failure is printed and null is returned, which extractMessage turns into a
			// JSONException.
			e.printStackTrace();
		}
		return user;
	}

	// Getter
	// =================
	public String getMyId() {
		return this.myId;
	}
}
