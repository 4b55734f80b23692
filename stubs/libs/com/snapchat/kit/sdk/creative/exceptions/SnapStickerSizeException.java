// Stand-in for com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException (Snap Kit Creative, not served by any
// registry): thrown by SnapMediaFactory.getSnapStickerFromFile when the sticker file is missing or empty.
package com.snapchat.kit.sdk.creative.exceptions;

public class SnapStickerSizeException extends Exception {
    public SnapStickerSizeException(String message) {
        super(message);
    }
}
