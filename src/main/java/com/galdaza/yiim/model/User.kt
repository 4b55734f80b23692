/*
 * Holds one user's profile text, counters and flags as a single mutable record. Every parameter
 * has a default, so it can be built with no arguments: nullable text fields start as null,
 * counters at zero, flags false and collections empty. Most fields are var, but the collection
 * fields and three flags are val and cannot be reassigned.
 */
package com.galdaza.yiim.model

import java.util.ArrayList

/**
 * Not a data class, so equality is by reference, not field values.
 */
class User(
        var _id: String? = null,
        var photo: String? = null,
        var photos: ArrayList<String>? = null,
        var thumbnail: String? = null,
        var fullname: String? = null,
        var username: String? = null,
        var messages_count: Int = 0,
        var streaks_count: Int = 0,
        var gifts_count: Int = 0,
        var view_count: Int = 0,
        var filleuls: Int = 0,
        var total_following: Int = 0,
        var total_followers: Int = 0,
        var is_certified: Boolean = false,
        var age: String? = null,
        var is_following: Boolean = false,
        var is_blocked: Boolean = false,
        var is_admin: Boolean = false,
        var today_answers_count: Int = 0,
        var is_bisounours: Boolean = false,
        var is_private: Boolean = false,
        var place: Place? = null,
        var region: String? = null,
        var notif_enabled: Boolean = false,
        var bio: String? = null,
        var reveal_count: Int = 0,
        var gave_gift: Boolean = false,
        val notifications_enabled: List<String> = emptyList(),
        val bestfriends: ArrayList<UserBF> = arrayListOf(),
        val message_already_send_to: ArrayList<String> = arrayListOf(),
        val is_user_old: Boolean = false,
        val is_modo: Boolean = false,
        var is_followed: Boolean = false,
        var popularity: Double = 0.0,
        var externalId: String? = null
)
