package io.trtc.tuikit.atomicx.messagelist.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object DateTimeUtils {

    /**
     * Calculate the time interval in seconds between two timestamps
     * @param timeStamp1 The first timestamp
     * @param timeStamp2 The second timestamp
     * @return The interval in seconds, then take the absolute value
     */
    fun getIntervalSeconds(timeStamp1: Long?, timeStamp2: Long?): Long {
        // Null or 0 counts as an unset time, so the interval is 0 rather than the distance from
        // the epoch.
        if (timeStamp1 == null || timeStamp2 == null
            || timeStamp1 == 0L || timeStamp2 == 0L
        ) {
            return 0L
        }

        // No unit conversion happens here, so the result is only in seconds when both timestamps
        // are in seconds.
        val intervalSeconds = timeStamp2 - timeStamp1
        return abs(intervalSeconds)
    }

    /**
     * Format seconds into smart time format
     * - If less than 1 hour: display "mm:ss"
     * - If more than or equal to 1 hour: display "hh:mm:ss"
     *
     * @param totalSeconds Total seconds to format
     * @return Formatted time string
     */
    fun formatSmartTime(totalSeconds: Int?): String {
        if (totalSeconds == null) return "00:00"
        if (totalSeconds <= 0) return "00:00"

        return when {
            // For example 125 gives "02:05" and 3725 gives "01:02:05"; hours are not capped, so
            // 360000 gives "100:00:00".
            totalSeconds < 3600 -> {
                // Less than 1 hour, display "mm:ss"
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                String.format("%02d:%02d", minutes, seconds)
            }

            else -> {
                // More than or equal to 1 hour, display "hh:mm:ss"
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }
        }
    }

    /**
     * Convert a timestamp in milliseconds to a human-readable time string
     *
     * - Today: Display specific time, e.g., "15:30"
     * - Same week of the month: Display weekday, e.g., "Monday"
     * - This year: Display month/day, e.g., "06/18"
     * - Other: Display year/month/day, e.g., "2020/06/18"
     *
     * @param timeStamp The timestamp in milliseconds
     * @return A formatted time string, or null if timeStamp is 0 or null
     */
    fun getTimeString(timeStamp: Long?): String? {
        // If timestamp is 0 or null, return null
        if (timeStamp == null || timeStamp == 0L) {
            return null
        }

        // Calendar instance representing the current time
        val currentCalendar = Calendar.getInstance()

        // Calendar instance representing the date corresponding to the timestamp
        val timeCalendar = Calendar.getInstance()
        // The first day of the week changes WEEK_OF_MONTH, so the weeks compared here run Saturday
        // to Friday.
        timeCalendar.firstDayOfWeek = Calendar.SATURDAY // Set the start of the week to Saturday

        // Set timeCalendar to the current time
        timeCalendar.time = Date()
        val currentYear = timeCalendar.get(Calendar.YEAR)
        val currentMonth = timeCalendar.get(Calendar.MONTH)
        val currentWeek = timeCalendar.get(Calendar.WEEK_OF_MONTH)
        val currentDay = timeCalendar.get(Calendar.DATE)

        // Set timeCalendar to the date of the given timestamp
        timeCalendar.time = Date(timeStamp)
        val year = timeCalendar.get(Calendar.YEAR)
        val month = timeCalendar.get(Calendar.MONTH)
        val week = timeCalendar.get(Calendar.WEEK_OF_MONTH)
        val day = timeCalendar.get(Calendar.DATE)

        // Define format variants for different cases
        val formatTimeToday = SimpleDateFormat("HH:mm", Locale.getDefault())
        val formatTimeMonth = SimpleDateFormat("MM/dd", Locale.getDefault())
        val formatTimeYear = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        val formatTimeWeek = SimpleDateFormat("EEEE", Locale.getDefault())

        // Choose the appropriate format based on the difference between timeCalendar and current time
        val format = if (currentYear == year) {
            // The nesting means WEEK_OF_MONTH is only compared within the same year and month. An
            // earlier day of this month outside the current week falls back to MM/dd, and a later
            // day in the current week also shows the weekday.
            if (currentMonth == month) {
                if (currentWeek == week) {
                    if (currentDay == day) {
                        formatTimeToday
                    } else {
                        formatTimeWeek
                    }
                } else {
                    formatTimeMonth
                }
            } else {
                formatTimeMonth
            }
        } else {
            formatTimeYear
        }

        return format.format(Date(timeStamp))
    }
}
