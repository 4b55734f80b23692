/*
 * Groups an account's identity fields, follow and message counters, photo links and a nullable
 * list of Message entries; the counters default to zero.
 */
package com.galdaza.yiim.model

class FeedQuestion(
        var _id: String?,
        var messages_count: Int = 0,
        var total_following: Int = 0,
        var total_followers: Int = 0,
        var is_certified: Boolean = false,
        var today_answers_count: Int = 0,
        var photo: String?,
        var thumbnail: String?,
        var fullname: String?,
        var username: String?,
        var messages: ArrayList<Message>?
)
