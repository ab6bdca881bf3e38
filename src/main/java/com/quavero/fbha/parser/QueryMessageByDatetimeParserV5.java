/*
 * Parses a line-separated response whose first line holds a message thread, turning each node of
 * o0.data.message_thread.messages.nodes into Message objects. buildGotMessages walks down that
 * path, calls the overridden extractMessage for each node, and turns a node with several
 * attachments into one Message per attachment. extractMessage reads the text, the precise
 * timestamp, image, video and audio blob attachments, stickers and video-call snippets.
 * extractUser resolves message_sender.id against the inherited users cache. For a DOWN loading
 * direction, buildGotMessages hands the response to buildGotSearchContextMessages and extractUser
 * falls back to the parent's author-based lookup.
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

public class QueryMessageByDatetimeParserV5 extends QueryMessageByDatetimeParser {
    /**
     * This private TAG hides the parent's; buildGotMessages logs under the parent's tag
     * explicitly, while extractUser logs under this one.
     */
    private static final String TAG = "ByDatetimeParserV5";
    public QueryMessageByDatetimeParserV5(String myId, String conversationId, boolean isThread) {
        super(myId, conversationId, isThread);
    }

    @Override
    public List<Message> buildGotMessages(String respText) throws JSONException {
        Log.e(QueryMessageByDatetimeParser.TAG,"respond text :" + respText + "\r\nend of respond text");
        if(!TextUtils.isEmpty(respText)){
            LoadingDirection direction = mTask != null ? mTask.getLoadingDirection() : LoadingDirection.CENTER;
            if(direction == LoadingDirection.DOWN){
                return buildGotSearchContextMessages(respText);
            }
            List<Message> messageList = new ArrayList<>();
            /*
            the first line of the respond is expected to look like:
            {"o0":{"data":{"message_thread":{"messages":{"nodes":[ {message}, ... ]}}}}}
            */
            String[] respondLines = respText.split("\\r?\\n");
            // A one-line response returns null even if that line holds valid data, because at
            // least two lines are required.
            if(respondLines.length > 1) {
                String mainLineValue = respondLines[0];
                JSONObject mainObject = new JSONObject(mainLineValue);
                // Each level checks both presence and JSON null, so any missing or null link in
                // the o0, data, message_thread, messages chain ends in the null return.
                if(mainObject.has("o0") && !mainObject.isNull("o0")){
                    JSONObject o0Object = mainObject.getJSONObject("o0");
                    if(o0Object != null && o0Object.has("data") && !o0Object.isNull("data")){
                        JSONObject dataObject = o0Object.getJSONObject("data");
                        if(dataObject != null && dataObject.has("message_thread") && !dataObject.isNull("message_thread")){
                            JSONObject messageThreadObject = dataObject.getJSONObject("message_thread");
                            if(messageThreadObject != null && messageThreadObject.has("messages") && !messageThreadObject.isNull("messages")){
                                JSONObject messagesObject = messageThreadObject.getJSONObject("messages");
                                if(messagesObject != null && messagesObject.has("nodes")){
                                    JSONArray nodesArray = messagesObject.getJSONArray("nodes");
                                    for (int i = 0; i < nodesArray.length(); i++) {
                                        JSONObject messageObject = nodesArray.getJSONObject(i);

                                        // As in the parent, a node whose sender cannot be resolved
                                        // throws, and the exception propagates out of this loop,
                                        // so no list is returned.
                                        Message parsedMsg = extractMessage(messageObject);
                                        if (parsedMsg != null) {
                                            /*
                                            a message with several attachments is split into several messages,
                                             one per attachment
                                             */
                                            List<Attachment> attachments = parsedMsg.getAttachments();
                                            // With two or more attachments, a Message is built for
                                            // each index from parsedMsg through the copy
                                            // constructor and given that one attachment, e.g.
                                            // three images give three entries; zero or one
                                            // attachment keeps the node as a single entry.
                                            if(attachments != null && attachments.size() > 1){
                                                for (int j = 0; j < attachments.size(); j++) {
                                                    Attachment attachment = attachments.get(j);
                                                    Message tmp = new Message(parsedMsg);
                                                    tmp.addAttachment(attachment);
                                                    messageList.add(tmp);
                                                }
                                            }else {
                                                messageList.add(parsedMsg);
                                            }
                                        }
                                    }

                                    return messageList;
                                }
                            }
                        }
                    }
                }
            }


        }

        return null;
    }

    @Override
    public Message extractMessage(JSONObject jsonObject) throws JSONException {
        // The sender is resolved before the null check below; a null sender aborts the node with a
        // JSONException.
        User user = extractUser(jsonObject);
        if (user == null)
            throw new JSONException("can not identify message user");
        Message message = null;
        if(jsonObject != null){
            String messageText = "";
            // message.text is optional; when message is absent or null the text stays empty, and a
            // video-call snippet may replace it later.
            if(jsonObject.has("message") && !jsonObject.isNull("message")){
                JSONObject messageObject = jsonObject.getJSONObject("message");
                if(messageObject != null && messageObject.has("text")){
                    messageText= messageObject.getString("text");
                }
            }
            String messageId = jsonObject.getString("message_id");
           message = new Message.Builder().setUser(user)
                    .setMessageText(messageText)
                    .setMessageId(messageId)
                    .setRightMessage(user.isMe())
                    .hideIcon(user.isMe())
                    .build();
            Calendar calendar = Calendar.getInstance();

            // timestamp_precise is read both as text for setTimestamp and as a long taken as epoch
            // milliseconds.
            String dateTimeString = jsonObject.getString("timestamp_precise");
            long timestampMillis = jsonObject.getLong("timestamp_precise");
            calendar.setTime(new Date(timestampMillis)) ;
            message.setCreatedAt(calendar);
            message.setTimestamp(dateTimeString);

            // Each blob attachment is chosen by its __typename; unknown types and entries lacking
            // the needed URLs add no attachment.
            if(jsonObject.has("blob_attachments") && !jsonObject.isNull("blob_attachments")){
                JSONArray attachmentsArray = jsonObject.getJSONArray("blob_attachments");
                if(attachmentsArray != null && attachmentsArray.length() > 0){
                    for (int i = 0; i < attachmentsArray.length(); i++) {
                        JSONObject attachmentsObject = attachmentsArray.getJSONObject(i);
                        if(attachmentsObject.has("__typename") && !attachmentsObject.isNull("__typename")){
                            String typeName = attachmentsObject.getString("__typename");
                            Attachment attachment = null;
                            // Images take their URL from large_preview.uri; a missing or null
                            // large_preview skips the image.
                            if("MessageImage".equals(typeName)){
                                if(attachmentsObject.has("large_preview") && !attachmentsObject.isNull("large_preview")){
                                    JSONObject largePreviewObject = attachmentsObject.getJSONObject("large_preview");
                                    if(largePreviewObject != null && largePreviewObject.has("uri")){
                                        String imageUrl = largePreviewObject.getString("uri");
                                        if(imageUrl != null){
                                            attachment = new Attachment(imageUrl);
                                            message.addAttachment(attachment);
                                        }
                                    }
                                }
                            }
                            else if("MessageVideo".equals(typeName)){
                                // The preview source prefers large_image and falls back to
                                // chat_image; if both are missing or null, attachKey ends up null
                                // and the video is skipped.
                                String attachKey = "large_image";
                                if(!(attachmentsObject.has(attachKey) && !attachmentsObject.isNull(attachKey))){
                                    attachKey = null;
                                    if(attachmentsObject.has("chat_image") && !attachmentsObject.isNull("chat_image")){
                                        attachKey = "chat_image";
                                    }
                                }
                                if(attachKey != null){
                                    JSONObject videoObject = attachmentsObject.getJSONObject(attachKey);
                                    // A video is added only when the preview object has uri and
                                    // playable_url is present and not null; playable_url becomes
                                    // the attachment URL and the image uri its preview.
                                    if(videoObject != null && videoObject.has("uri") &&
                                            attachmentsObject.has("playable_url") && !attachmentsObject.isNull("playable_url")){
                                        String videoUrl = attachmentsObject.getString("playable_url");
                                        String imageUrl = videoObject.getString("uri");
                                        if(imageUrl != null && videoUrl != null) {
                                            attachment = new Attachment(videoUrl);
                                            attachment.setPreviewUrl(imageUrl);
                                            message.addAttachment(attachment);
                                        }
                                    }
                                }
                            }
                            else if("MessageAudio".equals(typeName)){
                                // Audio has no image of its own, so a fixed preview URL is set on
                                // each audio attachment.
                                if(attachmentsObject.has("playable_url") && !attachmentsObject.isNull("playable_url")) {
                                    String audioUrl = attachmentsObject.getString("playable_url");
                                    attachment = new Attachment(audioUrl);
                                    //default music image
                                    attachment.setPreviewUrl("https://audio-player.example/img/audioplayer.png");
                                    message.addAttachment(attachment);
                                }
                            }
                            // The __typename, such as "MessageImage", is stored on the attachment
                            // only when one was created for this entry.
                            if(attachment != null){
                                attachment.setAttachType(typeName);
                            }
                        }
                    }
                }
            }

            if(jsonObject.has("__typename") && !jsonObject.isNull("__typename")){
                String typeName = jsonObject.getString("__typename");
                // For a VideoCallMessage node a non-null snippet replaces whatever text was read
                // from message.text.
                if("VideoCallMessage".equals(typeName)){
                    if(jsonObject.has("snippet") && !jsonObject.isNull("snippet")) {
                        String callReport = jsonObject.getString("snippet");
                        message.setMessageText(callReport);
                    }
                }
            }

            // The sticker is a separate top-level field, so a node can carry blob attachments and
            // a sticker together; both count toward the per-attachment split in buildGotMessages.
            if(jsonObject.has("sticker") && !jsonObject.isNull("sticker")){
                JSONObject stickerObject = jsonObject.getJSONObject("sticker");
                if(stickerObject != null && stickerObject.has("url")){
                    String stickerUrl = stickerObject.getString("url");
                    if(stickerUrl != null) {
                        Attachment attachment = new Attachment(stickerUrl);
                        attachment.setAttachType("sticker");
                        message.addAttachment(attachment);
                    }
                }
            }
        }
        return message;
    }



    protected User extractUser(JSONObject jsonObject) {
        // For DOWN the parent's author-field lookup is used, since that direction goes through
        // buildGotSearchContextMessages rather than the nodes format.
        LoadingDirection direction = mTask != null ? mTask.getLoadingDirection() : LoadingDirection.CENTER;
        if(direction == LoadingDirection.DOWN){
            return super.extractUser(jsonObject);
        }
        User user = null;
        if(jsonObject != null && jsonObject.has("message_sender") && !jsonObject.isNull("message_sender")){
            try {
                JSONObject senderObject = jsonObject.getJSONObject("message_sender");
                if(senderObject != null && senderObject.has("id")){
                    String senderId = senderObject.getString("id");
                    if(!TextUtils.isEmpty(senderId)) {
                        // The same cache as the parent is searched, so a sender id already seen
                        // returns its existing User.
                        for (User model : users) {
                            if (senderId.equals(model.getAuthor()))
                                return model;
                        }

                        // A sender counts as "me" when the id is myId, or ends with ":" and myId.
                        user = new User(senderId, !TextUtils.isEmpty(myId) && (senderId.equals(myId) || senderId.endsWith(":" + myId)));

                        users.add(user);
                    }
                }
            } catch (JSONException e) {
                // A JSON error is logged and swallowed; user stays null and extractMessage then
                // throws.
                IOUtils.log(TAG, e);
            }
        }
        // Null when message_sender is absent or null, has no id, or the id is empty.
        return user;
    }

}
