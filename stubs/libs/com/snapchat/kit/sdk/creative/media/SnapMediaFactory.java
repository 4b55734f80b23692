// Stand-in for com.snapchat.kit.sdk.creative.media.SnapMediaFactory (Snap Kit Creative, not served by any registry).
package com.snapchat.kit.sdk.creative.media;

import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException;

import java.io.File;

public class SnapMediaFactory {
    public SnapSticker getSnapStickerFromFile(File file) throws SnapStickerSizeException {
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new SnapStickerSizeException("No sticker file: " + file);
        }
        return new SnapSticker(file);
    }
}
