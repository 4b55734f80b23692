// Stand-in for com.giphy.sdk.core.models.enums.LangType (GIPHY SDK 1.1.x, not served by any registry): a search language.
package com.giphy.sdk.core.models.enums;

public enum LangType {
    english
}
