// Part of the GIPHY UI SDK 1.1.x stand-in (not served by any registry): the first commit's own copy of the library's GifsQuery, moved here; it pages GiphyCore.apiClient.
package com.giphy.sdk.ui.pagination

import com.giphy.sdk.core.GiphyCore
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.response.ListMediaResponse
import java.util.concurrent.Future

/**
 * Pages GiphyCore.apiClient results 25 per request: the shared Factory builds a trending, search
 * or emoji query, and each queryGifs call passes the caller's offset and completion handler to the
 * matching client method and returns that method's Future.
 */
interface GifsQuery {
    fun queryGifs(offset: Int, completionHandler: CompletionHandler<in ListMediaResponse>): Future<*>

    class Factory private constructor() {
        fun trending(mediaType: MediaType, ratingType: RatingType): GifsQuery {
            return TrendingGifsQuery(mediaType, ratingType)
        }

        fun search(search: String, mediaType: MediaType, ratingType: RatingType): GifsQuery {
            return SearchGifsQuery(search, mediaType, ratingType)
        }

        fun emoji(): GifsQuery {
            return EmojiGifsQuery()
        }

        private class EmojiGifsQuery : GifsQuery {
            override fun queryGifs(offset: Int, completionHandler: CompletionHandler<in ListMediaResponse>): Future<*> {
                return GiphyCore.apiClient
                    .emoji(LIMIT, offset, completionHandler)
            }
        }

        private class SearchGifsQuery constructor(private val search: String, private val mediaType: MediaType, private val ratingType: RatingType) : GifsQuery {
            override fun queryGifs(offset: Int, completionHandler: CompletionHandler<in ListMediaResponse>): Future<*> {
                return GiphyCore.apiClient.search(search, mediaType, LIMIT, offset, ratingType, null, null, completionHandler)
            }
        }

        private class TrendingGifsQuery constructor(private val mediaType: MediaType, private val ratingType: RatingType) : GifsQuery {
            override fun queryGifs(offset: Int, completionHandler: CompletionHandler<in ListMediaResponse>): Future<*> {
                return GiphyCore.apiClient.trending(mediaType, LIMIT, offset, ratingType, completionHandler)
            }
        }

        companion object {
            // Number of results requested per page.
            private const val LIMIT = 25

            val instance = Factory()
        }
    }

    companion object {
        @JvmField
        val factory = Factory.instance
    }
}
