/*
 * Extends the chat message model with a conversation id and a group-thread flag. Its Builder
 * creates the instance up front and assigns it to the inherited message field, so the base setters
 * and these two extra setters fill the same object.
 */
package com.quavero.fbha.object;

import com.github.norlafen.chatmessageview.models.Message;

public class SnippetMessage extends Message {
    private String conversationId;
    private boolean isThread;

    public String getConversationId() {
        return conversationId;
    }

    public boolean isThread() {
        return isThread;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setIsThread(boolean isThread) {
        this.isThread = isThread;
    }

    public static class Builder extends Message.Builder {
        protected SnippetMessage snippetMessage;

        public Builder() {
           snippetMessage = new SnippetMessage();
           message = snippetMessage;
        }

        public SnippetMessage.Builder setConversationId(String conversationId) {
            snippetMessage.setConversationId(conversationId);
            return this;
        }
        public SnippetMessage.Builder setIsThread(boolean isThread) {
            snippetMessage.setIsThread(isThread);
            return this;
        }
    }
}
