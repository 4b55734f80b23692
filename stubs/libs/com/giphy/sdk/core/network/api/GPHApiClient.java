// Stand-in for com.giphy.sdk.core.network.api.GPHApiClient (GIPHY SDK 1.1.x, not served by any registry): reaches no service;
// serves pages of the small local GIF list below (search matches the titles; it holds no stickers or
// emoji), answering the handler at once.
package com.giphy.sdk.core.network.api;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class GPHApiClient {
    /** The local list: id, title. */
    private static final List<Media> GIFS = Arrays.asList(
            new Media("yiim-wave", "hello wave", MediaType.gif),
            new Media("yiim-thumbs-up", "thumbs up yes", MediaType.gif),
            new Media("yiim-laugh", "laugh lol", MediaType.gif),
            new Media("yiim-applause", "applause bravo", MediaType.gif),
            new Media("yiim-heart", "heart love", MediaType.gif),
            new Media("yiim-wow", "wow surprised", MediaType.gif),
            new Media("yiim-facepalm", "facepalm oops", MediaType.gif),
            new Media("yiim-dance", "dance party", MediaType.gif));

    /**
     * The rating argument goes unused here; the GIPHY SDK asks the service to filter by it.
     */
    public Future<?> trending(MediaType type, int limit, int offset, RatingType rating, CompletionHandler<? super ListMediaResponse> handler) {
        return answer(type, null, limit, offset, handler);
    }

    /**
     * rating, lang and pingbackId go unused here, whereas the GIPHY SDK sends them with the search
     * request.
     */
    public Future<?> search(String query, MediaType type, int limit, int offset, RatingType rating, LangType lang, String pingbackId,
                            CompletionHandler<? super ListMediaResponse> handler) {
        return answer(type, query, limit, offset, handler);
    }

    public Future<?> emoji(int limit, int offset, CompletionHandler<? super ListMediaResponse> handler) {
        return answer(MediaType.emoji, null, limit, offset, handler);
    }

    private Future<?> answer(MediaType type, String query, int limit, int offset, CompletionHandler<? super ListMediaResponse> handler) {
        List<Media> matches = new ArrayList<>();
        for (Media media : GIFS) {
            if (media.getType() == type && (query == null
                    || media.getTitle().contains(query.toLowerCase(Locale.ROOT).trim()))) matches.add(media);
        }
        int from = Math.min(offset, matches.size());
        handler.onComplete(new ListMediaResponse(new ArrayList<>(matches.subList(from, Math.min(from + limit, matches.size())))), null);
        FutureTask<Void> done = new FutureTask<>(() -> null);
        done.run();
        return done;
    }
}
