/*
 * Holds three string fields, each empty unless given.
 */
package com.galdaza.yiim.model

data class ReportBody @JvmOverloads constructor(
        var kind: String = "",
        var comment_id: String = "",
        var post_id: String = ""
)
