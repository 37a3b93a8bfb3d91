package com.bralezo.ecommerce.affiliates.attachmentviewer.model;

/**
 * A media file by url and MIME type, with a description. Its thumbnail is the url itself, so the
 * thumbnail argument is not kept.
 */
public class MediaAttachment extends Attachment {
    public static final String MIME_PATTERN_IMAGE = "image/*";

    private String url;
    private String mimeType;
    private String description;

    public MediaAttachment(String url, String mimeType, String thumbnail, String description) {
        this.url = url;
        this.mimeType = mimeType;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
