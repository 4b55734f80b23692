// Stand-in for com.giphy.sdk.core.models.Media (GIPHY SDK 1.1.x, not served by any registry): one GIF of the local list.
package com.giphy.sdk.core.models;

import com.giphy.sdk.core.models.enums.MediaType;

public class Media {
    private final String id;
    private final String title;
    private final MediaType type;

    public Media(String id, String title, MediaType type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public MediaType getType() {
        return type;
    }
}
