// Stand-in for com.giphy.sdk.core.models.enums.RatingType (GIPHY SDK 1.1.x, not served by any registry). The local list is
// all rated g, which every rating admits.
package com.giphy.sdk.core.models.enums;

public enum RatingType {
    g,
    pg,
    pg13,
    r
}
