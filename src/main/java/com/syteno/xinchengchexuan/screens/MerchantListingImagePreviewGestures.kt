/*
 * Handles one gesture, from the first touch until every pointer lifts, writing zoom and pan into
 * the caller's states, and acts only when index equals currentIndex.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Two fingers zoom and pan the shown image; one finger pans it only while zoomed in.
internal suspend fun AwaitPointerEventScope.handleImagePreviewGestures(
    index: Int,
    currentIndex: Int,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    currentScale: State<Float>
) {
    // With requireUnconsumed = false, a touch still starts the gesture when another handler has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }

        if (index == currentIndex && pressed >= 2) {
            // Each event's zoom multiplies into the running scale, which is then clamped to 1–4;
            // for example, a scale of 3 with a 1.5 zoom gives 4.5, which is stored as 4.
            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 4f)
            offset.value += event.calculatePan()
            event.changes.forEach { it.consume() }
        } else if (index == currentIndex && pressed == 1 && currentScale.value > 1f) {
            offset.value += event.calculatePan()
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
