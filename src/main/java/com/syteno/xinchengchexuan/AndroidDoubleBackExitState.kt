/*
 * Decides whether a back press should exit: a press within exitIntervalMillis of the previous one
 * exits, and a press that comes too late starts a new window.
 */
package com.syteno.xinchengchexuan

class AndroidDoubleBackExitState(
    private val exitIntervalMillis: Long,
) {
    private var previousBackPressedAtMillis: Long? = null

    fun shouldExit(currentTimeMillis: Long): Boolean {
        val previousTime = previousBackPressedAtMillis
        // Example with an interval of 2000: presses at 1000 and 2500 exit. Presses at 1000 and
        // 3500 do not exit, and 3500 becomes the new first press.
        val shouldExit = previousTime != null && currentTimeMillis - previousTime <= exitIntervalMillis
        previousBackPressedAtMillis = if (shouldExit) null else currentTimeMillis
        return shouldExit
    }

    fun reset() {
        previousBackPressedAtMillis = null
    }
}
