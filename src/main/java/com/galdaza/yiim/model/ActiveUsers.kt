/*
 * Holds lists of active and recently active users, both empty by default.
 */
package com.galdaza.yiim.model

class ActiveUsers(
    var active_users: List<User> = listOf(),
    var recently_active_users: List<User> = listOf())
