/*
 * Carries a reply's message id, text and two privacy flags.
 */
package com.galdaza.yiim.model

class AnswerBody (
    var messageId: String = "",
    var text: String = "",
    var is_private: Boolean = false,
    var is_only_bestfriends: Boolean = false
)
