// Stand-in for com.giphy.sdk.core.network.response.ListMediaResponse (GIPHY SDK 1.1.x, not served by any registry): one page
// of media.
package com.giphy.sdk.core.network.response;

import com.giphy.sdk.core.models.Media;

import java.util.List;

public class ListMediaResponse {
    private final List<Media> data;

    public ListMediaResponse(List<Media> data) {
        this.data = data;
    }

    public List<Media> getData() {
        return data;
    }
}
