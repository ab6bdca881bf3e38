/*
 * Models one chat attachment by a url and a type string that defaults to sticker, and derives
 * preview url, MIME types and action-button visibility from that type string.
 */
package com.github.norlafen.chatmessageview.models;

public class Attachment {
    private String attach_type = "sticker";
    private String preview_url;
    private String url;
    /**
     * Both preview dimensions start at 120 and change only through their setters.
     */
    private int preview_width = 120;
    private int preview_height = 120;

    public Attachment(String url) {
        this.url = url;
    }

    public String getAttachType() {
        return attach_type;
    }

    public void setAttachType(String attachType) {
        this.attach_type = attachType;
    }

    public void setPreviewUrl(String previewUrl) {
        this.preview_url = previewUrl;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPreview_width() {
        return preview_width;
    }

    public void setPreview_width(int preview_width) {
        this.preview_width = preview_width;
    }

    public int getPreview_height() {
        return preview_height;
    }

    public void setPreview_height(int preview_height) {
        this.preview_height = preview_height;
    }

    public String getPreviewUrl() {
        // Stickers and photos preview from their own url; audio and video use the separately set
        // preview_url; any other type yields null.
        if ("sticker".equals(this.attach_type) || isPhoto()) {
            return this.url;
        } else if (isAudio() || isVideo()) {
            return preview_url;
        }
        return null;
    }

    public boolean isShowActionButtons() {
        // Only the sticker type hides action buttons, so unknown types still show them.
        return !"sticker".equals(this.attach_type);
    }

    public boolean isVideo() {
        return "MessageVideo".equals(this.attach_type);
    }

    public String getDataType() {
        if (isPhoto()) {
            return "image/*";
        } else if (isVideo() || isAudio()) {
            return "video/*";
        }
        return "*/*";
    }

    public boolean isAudio() {
        return "MessageAudio".equals(this.attach_type);
    }

    public boolean isPhoto() {
        return "MessageImage".equals(this.attach_type);
    }

    public String getShareDataType() {
        if (isPhoto()) {
            return "image/*";
        }
        return "*/*";
    }
}
