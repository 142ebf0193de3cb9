/*
 * Supplies the current year, month and day, each read from a fresh default-zone Calendar per call.
 */
package com.syteno.xinchengchexuan.screens

import java.util.Calendar

internal actual fun currentPostEditorYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

internal actual fun currentPostEditorMonth(): Int {
    // Calendar.MONTH counts from zero, so adding 1 gives 1 to 12.
    return Calendar.getInstance().get(Calendar.MONTH) + 1
}

internal actual fun currentPostEditorDay(): Int {
    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
}
