/*
 * Holds one user's profile: identity, photos, counters, flags, place and lists, with every
 * parameter defaulted so callers may supply any subset. toUser reduces it to a User carrying only
 * the identity and photo fields.
 */
package com.galdaza.yiim.model

import java.util.ArrayList

class UserBF @JvmOverloads constructor(var _id: String? = null,
                  var photo: String? = null,
                  var photos: ArrayList<String>? = null,
                  var thumbnail: String? = null,
                  var fullname: String? = null,
                  var username: String? = null,
                  var messages_count: Int = 0,
                  var streaks_count: Int = 0,
                  var gifts_count: Int = 0,
                  var view_count: Int = 0,
                  var total_following: Int = 0,
                  var total_followers: Int = 0,
                  var is_certified: Boolean = false,
                  var age: String? = null,
                  var is_following: Boolean = false,
                  var is_blocked: Boolean = false,
                  var is_admin: Boolean = false,
                  var today_answers_count: Int = 0,
                  var is_bisounours: Boolean = false,
                  var is_private:Boolean=false,
                  var place: Place? = null,
                  var region: String? = null,
                  var notif_enabled: Boolean = false,
                  var bio: String? = null,
                  var reveal_count: Int = 0,
                  var gave_gift: Boolean = false,
                  val notifications_enabled: List<String> = listOf(),
                  val bestfriends: ArrayList<String> = arrayListOf(),
                  val is_user_old: Boolean = false,
                  val is_modo: Boolean = false,
                  var is_followed: Boolean = false) {
    // Passes six fields by name; counters, flags, place, bio and the lists are not carried into
    // the User.
    fun toUser() = User(
        _id = _id,
        photo = photo,
        photos = photos,
        thumbnail = thumbnail,
        fullname = fullname,
        username = username
    )
}
