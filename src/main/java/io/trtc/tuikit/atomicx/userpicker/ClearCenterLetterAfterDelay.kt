/*
 * Waits 150 milliseconds, then hides the center letter by setting it to null.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearCenterLetterAfterDelay(showCenterLetter: MutableState<String?>) {
    delay(150)
    showCenterLetter.value = null
}
