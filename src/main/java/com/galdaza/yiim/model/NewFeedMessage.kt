/*
 * Holds one feed entry with raw creation and update timestamp strings, plus short forms that stay
 * as passed in until init fills them.
 */
package com.galdaza.yiim.model

import com.galdaza.yiim.utils.objects.DateUtils

class NewFeedMessage (
    val id: String?,
    val region: String?,
    val type: String?,
    val text: String?,
    val message: String?,
    val user: User?,
    var created_at: String?,
    var updated_at: String?,
    var dateShort: String?,
    var dateUpdatedShort: String?
) {
    /**
     * Overwrites both short forms from the raw timestamps through DateUtils, so it must run before
     * they are read.
     */
    fun init(){
        dateShort = DateUtils.formatDateShort(created_at)
        dateUpdatedShort = DateUtils.formatDateShort(updated_at)
    }
}
