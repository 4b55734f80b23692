// Stand-in for com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi (Snap Kit Creative, not served by any registry): send()
// hands the content to the system as a share intent (ACTION_SEND of the sticker image, with the caption and the link as text).
// The image goes out as a content Uri of the app's FileProvider (authority <package>.fileprovider, which serves the app's
// files/ folders where the callers write their stickers).
package com.snapchat.kit.sdk.creative.api;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent;

public class SnapCreativeKitApi {
    private final Context context;

    public SnapCreativeKitApi(Context context) {
        this.context = context;
    }

    public void send(SnapLiveCameraContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        if (content.getCaptionText() != null) text.append(content.getCaptionText());
        if (content.getAttachmentUrl() != null) text.append(text.length() > 0 ? " " : "").append(content.getAttachmentUrl());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (content.getSnapSticker() != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", content.getSnapSticker().getFile()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
