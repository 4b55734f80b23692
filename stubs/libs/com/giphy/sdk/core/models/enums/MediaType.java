// Stand-in for com.giphy.sdk.core.models.enums.MediaType (GIPHY SDK 1.1.x, not served by any registry).
package com.giphy.sdk.core.models.enums;

public enum MediaType {
    gif,
    sticker,
    emoji
}
