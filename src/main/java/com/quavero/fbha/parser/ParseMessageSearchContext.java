/*
 * Parses search-context responses by reusing QueryMessageByDatetimeParserV5 for each message,
 * while buildGotMessages goes through the shared buildGotSearchContextMessages. Where the message
 * array is found is therefore decided by loadContextMessages.
 */
package com.quavero.fbha.parser;

import android.util.Log;

import com.github.norlafen.chatmessageview.models.Message;

import java.util.List;

import org.json.JSONException;

/**
 * Parses the response of a message search context request.
 */
public class ParseMessageSearchContext extends QueryMessageByDatetimeParserV5 {
	private static final String TAG = "ParseSearchContext";
	private String mMessageId;

	public ParseMessageSearchContext(String messageId, String conversationId, boolean isThread, String myId) {
		// The super constructor takes myId first, so its argument order differs from this
		// constructor's.
		super(myId, conversationId, isThread);
		mMessageId = messageId;
	}

	@Override
	public List<Message> buildGotMessages(String respondText) throws JSONException {
		Log.e(TAG, "respond text :" + respondText + "\r\nend of respond text");
		return buildGotSearchContextMessages(respondText);
	}

}
