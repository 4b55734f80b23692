/*
 * Text helpers. formatK abbreviates counts of 1000 or more as a float plus "k": 1500 gives "1.5k",
 * and 1000 gives "1.0k". formatLikes adds a like/likes suffix, plural only above 1, and null gives
 * "0 like". fromHtml picks the Html overload for the API level.
 */
package com.galdaza.yiim.utils.objects

import android.os.Build
import android.text.Html
import android.text.Spanned

object FormatUtils {

    fun formatK(count: Int?): String {

        return count?.let {

            if (it >= 1000) (it.toFloat() / 1000).toString() + "k" else it.toString()

        } ?: "0"
    }

    fun formatLikes(count: Int?): String {

        return count?.let {

            if (it >= 1000) (it.toFloat() / 1000).toString() + "k likes" else it.toString() + " like" + if (it > 1) "s" else ""

        } ?: "0 like"
    }

    fun fromHtml(html: String) : Spanned {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else Html.fromHtml(html)
    }
}
