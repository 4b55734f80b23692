/*
 * Holds one post with its author, timestamps and counters. The short date fields keep their
 * constructor values until init formats them from created_at and updated_at, and update refreshes
 * only the counters.
 */
package com.galdaza.yiim.model

import com.galdaza.yiim.utils.objects.DateUtils

class BucketMessage(
     var _id: String?,
     var text: String?,
     var created_by: User?,
      var created_at: String?,
      var updated_at: String?,
      var age: String?,
     var dateShort: String?,
     var dateUpdatedShort: String?,
     var comments_count:Int = 0,
     var share_count:Int =0,
      var photo: String?,
     var is_pin:Boolean = false,
     var notif_enabled:Boolean = false,
     var link:String,
     var logo:String,
     var name:String,
     var category:String,
     var article_created_by:String
    ){

    /**
     * Replaces both short dates with DateUtils.formatDateShort of the raw timestamps, so it must
     * run before the short forms are read.
     */
    fun init(){
        dateShort = DateUtils.formatDateShort(created_at)
        dateUpdatedShort= DateUtils.formatDateShort(updated_at)
    }

    /**
     * Copies only comments_count and share_count; text, dates, flags and author are left
     * unchanged.
     */
    fun update(feedMessage: BucketMessage){
        this.comments_count = feedMessage.comments_count
        this.share_count = feedMessage.share_count
    }

 }
