/*
 * Turns a text response into chat Message objects. buildGotMessages removes a leading "for (;;);"
 * prefix, parses the JSON and walks payload.actions, passing each action to extractMessage.
 * extractMessage resolves the author through extractUser, reads the text, id and millisecond
 * timestamp, and adds photo and sticker URLs as attachments. extractUser uses the users list
 * inherited from the parent class as a cache, so an author seen again reuses the User built the
 * first time. When the task's loading direction is DOWN, the whole response goes to
 * buildGotSearchContextMessages instead.
 */
package com.quavero.fbha.parser;

import android.text.TextUtils;
import android.util.Log;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.models.User;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.enums.LoadingDirection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessageByDatetimeParser extends PynoParseMessageV3 {
    protected static final String TAG = "ByDatetimeParser";
    /**
     * Names the JSON field read both as the timestamp text and as epoch milliseconds; it is
     * protected and non-final, so a subclass can reassign it.
     */
    protected String mTimestampField = "timestamp";
    public QueryMessageByDatetimeParser(String myId, String conversationId, boolean isThread) {
        super(myId, conversationId, isThread);
    }

    @Override
    public List<Message> buildGotMessages(String respText) throws JSONException {
        Log.e(TAG,"respond text :" + respText + "\r\nend of respond text");
        if(!TextUtils.isEmpty(respText)){
            // With no task the direction defaults to CENTER, so only a task reporting DOWN takes
            // the search-context path.
            LoadingDirection direction = mTask != null ? mTask.getLoadingDirection() : LoadingDirection.CENTER;
            if(direction == LoadingDirection.DOWN){
                return buildGotSearchContextMessages(respText);
            }
            List<Message> messageList = new ArrayList<>();
            // The anchored regex removes the prefix only at the very start of the text; the
            // JSONObject constructor would otherwise throw on the non-JSON leading text.
            respText = respText.replaceFirst("^for \\(;;\\);","");
            JSONObject messages = new JSONObject(respText);
            // get throws when the payload key is absent; only an explicit JSON null is let
            // through, and that case ends in the null return.
            if(messages.get("payload") != JSONObject.NULL) {
                JSONObject payload = messages.getJSONObject("payload");
                // An end_of_history marker gives an empty list, which differs from the null
                // returned for empty text, a null payload, or a payload without actions.
                if(payload.has("end_of_history")){
                    return messageList;
                }else if(payload.has("actions")) {
                    JSONArray actions = payload.getJSONArray("actions");
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject action = actions.getJSONObject(i);
                        // A JSONException from extractMessage, such as an unresolvable author,
                        // leaves this loop and discards the messages already collected.
                        Message message = extractMessage(action);
                        if(message != null)
                            messageList.add(message);
                    }

                    return messageList;
                }
            }
        }

        return null;
    }

    @Override
    public Message extractMessage(JSONObject jsonObject) throws JSONException {
        User user = extractUser(jsonObject);
        if (user == null)
            throw new JSONException("can not identify message user");
        String messageText = extractMessageText(jsonObject);
        String messageId = jsonObject.getString("message_id");
        Message message = new Message.Builder().setUser(user)
                .setMessageText(messageText)
                .setMessageId(messageId)
                .setRightMessage(user.isMe())
                .hideIcon(user.isMe())
                .build();
        Calendar calendar = Calendar.getInstance();
        // The same field is read twice: kept verbatim as text through setTimestamp and taken as
        // epoch milliseconds for the Calendar in the default time zone.
        String dateTimeString = jsonObject.getString(mTimestampField);
        long timestampMillis = jsonObject.getLong(mTimestampField);
        calendar.setTime(new Date(timestampMillis)) ;
        message.setCreatedAt(calendar);
        message.setTimestamp(dateTimeString);
        if(jsonObject.has("attachments")){
            JSONArray attachmentsArray = jsonObject.getJSONArray("attachments");
            if(attachmentsArray != null){
                for (int i = 0; i < attachmentsArray.length(); i++) {
                    JSONObject attachmentObject = attachmentsArray.getJSONObject(i);
                    if(attachmentObject != null && attachmentObject.has("attach_type")){
                        String attachType = attachmentObject.getString("attach_type");
                        String urlField = null;
                        // A photo uses preview_url and a sticker uses url; any other attach_type
                        // adds nothing, and getString throws if the chosen field is absent.
                        if("photo".equals(attachType)){
                            //it is a image
                            urlField = "preview_url";
                        }else if("sticker".equals(attachType)){
                            urlField = "url";
                        }
                        if(urlField != null) {
                            Attachment attachment = new Attachment(attachmentObject.getString(urlField));
                            message.addAttachment(attachment);
                        }

                    }
                }
            }
        }
        return message;
    }

    protected String extractMessageText(JSONObject o) throws JSONException {
        // body wins over log_message_body; when neither is present the text is an empty string,
        // not null.
        if(o.has("body"))
            return o.getString("body");
        if(o.has("log_message_body"))
            return o.getString("log_message_body");

        return "";
    }


    protected User extractUser(JSONObject jsonObject) {
        try {
            // getString throws when author is absent; the catch below turns that into a null
            // return.
            String author = jsonObject.getString("author");
            if(!TextUtils.isEmpty(author)) {
                // Removes every "fbid:" occurrence, so "fbid:123" becomes "123" before the cache
                // lookup and the myId comparison.
                author = author.replace("fbid:", "");

                // A linear scan returns the first cached User with the same author, so isMe is
                // decided only when an author is first seen.
                for (User model : users) {
                    if (author.equals(model.getAuthor()))
                        return model;
                }

                // A user is "me" when the author is myId, or ends with ":" and myId.
                User user = new User(author, !TextUtils.isEmpty(myId) && (author.equals(myId) || author.endsWith(":" + myId)));

                users.add(user);
                return user;
            }
        } catch (JSONException e) {
            // The exception is logged and swallowed, and the method falls through to return null.
            IOUtils.log(TAG, e);
        }
        return null;
    }
}
