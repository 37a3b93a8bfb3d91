package com.bralezo.ecommerce.affiliates.attachmentviewer.model;

/**
 * A media file by url and MIME type, with an optional thumbnail url and a description.
 */
public class MediaAttachment extends Attachment {
    public static final String MIME_PATTERN_IMAGE = "image/*";

    private String url;
    private String mimeType;
    private String thumbnail;
    private String description;

    public MediaAttachment(String url, String mimeType, String thumbnail, String description) {
        this.url = url;
        this.mimeType = mimeType;
        this.thumbnail = thumbnail;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
