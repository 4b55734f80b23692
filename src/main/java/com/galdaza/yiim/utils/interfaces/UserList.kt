/*
 * List kinds as const strings that, unlike the sibling sets, are capitalized words, so matching
 * them is case-sensitive.
 */
package com.galdaza.yiim.utils.interfaces

interface UserList {
    companion object {

        const val CONTACT = "Contact"
        const val SCHOOL = "School"
        const val SUGGEST = "Suggest"
        const val BLOCKED= "Blocked"
        const val FOLLOWING= "Following"
        const val FOLLOWERS= "Followers"

    }
}
