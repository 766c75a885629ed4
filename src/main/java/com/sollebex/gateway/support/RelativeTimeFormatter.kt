package com.sollebex.gateway.support

import android.text.format.DateUtils

object RelativeTimeFormatter {
    /**
     * Gives the time since the timestamp in words, such as "5 minutes ago".
     */
    fun format(timestamp: Long): String =
        DateUtils.getRelativeTimeSpanString(
            timestamp,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        ).toString()
}
