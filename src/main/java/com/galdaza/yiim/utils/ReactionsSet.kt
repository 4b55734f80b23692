/*
 * Holds reaction sets in mutable companion collections: rs lists each set as one string, and rsm
 * maps that string to a comma-separated form.
 */
package com.galdaza.yiim.utils

class ReactionsSet {
    companion object {

        var rs = arrayListOf(
                "😍💩😒😳☺",
                "😂🙄🤤🤔😤",
                "👌🏼👍🏼👎🏼🤙🏼✌🏼",
                "🙊🔥❄🗑🎁",
                "❤💔⛔😱🥰",
                " 1⃣2⃣3⃣4⃣5⃣",
                " 😄😣😢🤩😘"
        )

        /**
         * Commas mark where each reaction ends, since skin-tone and keycap emoji span several code
         * points; keys must match rs exactly, leading spaces included.
         */
        var rsm = hashMapOf(
                "😍💩😒😳☺" to "😍,💩,😒,😳,☺",
                "😂🙄🤤🤔😤" to "😂,🙄,🤤,🤔,😤",
                "👌🏼👍🏼👎🏼🤙🏼✌🏼" to "👌🏼,👍🏼,👎🏼,🤙🏼,✌🏼",
                "🙊🔥❄🗑🎁" to "🙊,🔥,❄,🗑,🎁",
                "❤💔⛔😱🥰" to "❤,💔,⛔,😱,🥰",
                " 1⃣2⃣3⃣4⃣5⃣" to " 1⃣,2⃣,3⃣,4⃣,5⃣",
                " 😄😣😢🤩😘" to " 😄,😣,😢,🤩,😘"
        )
    }


}
