/*
 * Lists notification kinds as const strings, each equal to its own name, so a kind can be stored
 * as text and matched back by equality.
 */
package com.galdaza.yiim.utils.interfaces

interface Notif {

    companion object {

        const val FOLLOW = "FOLLOW"
        const val MESSAGE = "MESSAGE"
        /**
         * Holds the same text as Composer.ANSWER, so a bare string cannot tell the two apart.
         */
        const val ANSWER = "ANSWER"
        const val WIZZ = "WIZZ"
        const val CHANGE_PHOTO = "CHANGE_PHOTO"
        const val REPORT_MESSAGE = "REPORT_MESSAGE"
        const val REPORT_POST = "REPORT_POST"
        const val REPORT_COMMENT = "REPORT_COMMENT"
        const val SCREENSHOT = "SCREENSHOT"
        const val FREE_COIN = "FREE_COIN"
        const val REPORT_USER = "REPORT_USER"
        const val PRIVATE_SCREENSHOT = "PRIVATE_SCREENSHOT"
        const val CONTACT_JOINED = "CONTACT_JOINED"
        const val GIVE = "GIVE"
        const val SUPER_FOLLOW = "SUPER_FOLLOW"
        const val MESSAGE_ANONYMOUS = "MESSAGE_ANONYMOUS"
        const val TAGGED = "TAGGED"
        const val COMMENT_POST = "COMMENT_POST"
        const val COMMENT = "COMMENT"
        const val NEW_MESSAGE_ANONYMOUS = "NEW_MESSAGE_ANONYMOUS"
        /**
         * Twenty-one kinds in all; a string match over them still needs an else branch.
         */
        const val NEW_STREAK = "NEW_STREAK"
    }
}
