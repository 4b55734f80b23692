/*
 * Carries one mutable list of user strings as its only field.
 */
package com.galdaza.yiim.model

import java.util.ArrayList

class FollowBody(
    var users: ArrayList<String>
)
