/*
 * Pairs a nullable _id with a nullable username.
 */
package com.galdaza.yiim.model

/**
 * This is not a data class, so two instances are equal only by reference.
 */
class UserTag(
    var _id: String?, var username: String?
)
