/*
 * Groups string keys as const vals, each equal to its own name and inlined wherever it is used.
 */
package com.galdaza.yiim.utils.interfaces

interface Extra {

    companion object {

        /**
         * Because the values are inlined, changing one changes what every compiled user writes and
         * reads.
         */
        const val BIO = "BIO"
        const val USER_NAME = "USER_NAME"
        const val USER_ID = "USER_ID"
        const val USER = "USER"
        const val ID = "ID"
        const val QUESTION = "QUESTION"
        const val FEED_MESSAGE = "FEED_MESSAGE"
        const val TYPE = "TYPE"
        const val NOTIF = "NOTIF"
        const val INTEREST = "INTEREST"
        const val REGION = "REGION"
        const val SCHOOL_NAME = "SCHOOL_NAME"
    }
}
