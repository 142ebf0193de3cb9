/*
 * Turns a long press followed by a drag into a hold-to-record gesture with slide-to-cancel. The
 * long press stores the start point, sets the shared recording flags, vibrates and calls onStart.
 * Each drag move checks the horizontal distance against cancelThresholdPx and reports only changes
 * through onDragToCancel. Release then calls onCancel or onStop depending on the cancel flag. Both
 * release and cancellation clear the flags and report false to onDragToCancel, so the caller's
 * MutableState values start clean for the next press.
 */
package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Helper class for audio record gesture detection.
 */
private class AudioRecordGestureHandler(
    private val hapticFeedback: HapticFeedback,
    private val onStart: () -> Unit,
    private val startPosition: MutableState<Offset>,
    private val isRecording: MutableState<Boolean>,
    private val isDragToCancel: MutableState<Boolean>,
    private val onCancel: () -> Unit,
    private val onStop: () -> Unit,
    private val onDragToCancel: (Boolean) -> Unit,
    private val cancelThresholdPx: Int
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                startPosition.value = offset
                isRecording.value = true
                isDragToCancel.value = false
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onStart()
            },
            onDragEnd = {
                if (isRecording.value) {
                    // The cancel flag as last set by onDrag decides the outcome: being past the
                    // threshold at release discards the recording, and being inside it keeps the
                    // recording.
                    if (isDragToCancel.value) {
                        onCancel()
                    } else {
                        onStop()
                    }
                }
                isRecording.value = false
                isDragToCancel.value = false
                onDragToCancel(false)
            },
            onDragCancel = {
                // A gesture taken away, say by a parent that consumed the pointer, is no release,
                // so the recording is cancelled and the state reset as on a release.
                if (isRecording.value) onCancel()
                isRecording.value = false
                isDragToCancel.value = false
                onDragToCancel(false)
            },
            onDrag = { change, _ ->
                if (isRecording.value) {
                    // Horizontal distance from the start point beyond the threshold means cancel
                    val isCancelDrag = abs(change.position.x - startPosition.value.x) > cancelThresholdPx
                    // Only crossings are reported: with a threshold of 100 px and a start x of 50,
                    // moving to x 160 gives 110 and fires true once, moving on to 200 fires
                    // nothing, and going back to 120 gives 70 and fires false.
                    if (isCancelDrag != isDragToCancel.value) {
                        isDragToCancel.value = isCancelDrag
                        onDragToCancel(isCancelDrag)
                        if (isCancelDrag) {
                            // Vibrates only on entering the cancel zone, not on leaving it.
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                }
            }
        )
    }
}
