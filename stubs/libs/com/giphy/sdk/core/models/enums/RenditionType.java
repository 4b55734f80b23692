// Stand-in for com.giphy.sdk.core.models.enums.RenditionType (GIPHY SDK 1.1.x, not served by any registry): the size a
// GPHMediaView shows.
package com.giphy.sdk.core.models.enums;

public enum RenditionType {
    fixedWidthSmall
}
