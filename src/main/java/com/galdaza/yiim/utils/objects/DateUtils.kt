/*
 * Turns UTC timestamps like "2024-01-01T10:00:00" into elapsed-time text. The short form gives
 * seconds, minutes or hours, or days with the DAY_LETTER suffix. The full form uses plural
 * resources. Both parse with one shared formatter whose zone is set to UTC on every call. Both
 * return an empty string for a null input, and a ParseException from unreadable input propagates.
 */
package com.galdaza.yiim.utils.objects

import com.galdaza.yiim.R
import com.galdaza.yiim.YiimApp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateUtils {

    private const val MINUTE = 60
    private const val HOUR = MINUTE * 60
    private const val DAY = HOUR * 24

    /**
     * DateFormat.parse(String) reads from the start and ignores any text after the seconds.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    fun formatDateShort(dateToFormat: String?): String {

        formatter.timeZone = TimeZone.getTimeZone("UTC")

        dateToFormat?.let {

            val feedMessageDate: Date = formatter.parse(it)
            // Elapsed whole seconds, clamped to 0 for future timestamps; e.g. 7,500 s is below DAY
            // and at least HOUR, so the result is 7500/3600 = "2h".
            var difference = (Date().time - feedMessageDate.time) / 1000

            if (difference < 0) difference = 0

            return when {
                difference < MINUTE -> "$difference" + "s"
                difference < HOUR -> "${difference / MINUTE}" + "m"
                difference < DAY -> "${difference / HOUR}" + "h"
                else -> "${difference / DAY}" + YiimApp.instance?.getString(R.string.DAY_LETTER)
            }

        } ?: run { return "" }
    }

    @Throws(ParseException::class)
    fun formatDateFull(dateToFormat: String?): String {

        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val res = YiimApp.instance?.resources

        dateToFormat?.let {

            res?.let {

                // The same integer is used as the plural quantity and as the format argument, so 1
                // picks the singular and 90 seconds gives the plural with 1 minute.
                val feedMessageDate: Date = formatter.parse(dateToFormat)
                var difference = (Date().time - feedMessageDate.time) / 1000

                if (difference < 0) difference = 0

                return when {

                    difference < MINUTE -> res.getQuantityString(R.plurals.SEC_AGO, difference.toInt(), difference.toInt())

                    difference < HOUR -> {

                        val min = (difference / MINUTE).toInt()
                        res.getQuantityString(R.plurals.MIN_AGO, min, min)
                    }

                    difference < DAY -> {

                        val hour = (difference / HOUR).toInt()
                        res.getQuantityString(R.plurals.HOUR_AGO, hour, hour)
                    }

                    else -> {

                        val day = (difference / DAY).toInt()
                        res.getQuantityString(R.plurals.DAY_AGO, day, day)
                    }
                }

            } ?: run { return "" }

        } ?: run { return "" }
    }
}
