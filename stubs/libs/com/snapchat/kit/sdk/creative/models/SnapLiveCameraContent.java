// Stand-in for com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent (Snap Kit Creative, not served by any registry):
// what SnapCreativeKitApi.send shares: a sticker, a link and a caption.
package com.snapchat.kit.sdk.creative.models;

import com.snapchat.kit.sdk.creative.media.SnapSticker;

public class SnapLiveCameraContent {
    private SnapSticker snapSticker;
    private String attachmentUrl;
    private String captionText;

    public SnapSticker getSnapSticker() {
        return snapSticker;
    }

    public void setSnapSticker(SnapSticker snapSticker) {
        this.snapSticker = snapSticker;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getCaptionText() {
        return captionText;
    }

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }
}
