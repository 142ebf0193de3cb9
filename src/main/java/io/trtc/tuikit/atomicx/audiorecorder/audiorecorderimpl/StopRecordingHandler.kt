/*
 * Stops a recording on a tap, passing the shared visibility state to stopRecording.
 */
package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Helper class for stop recording gesture detection.
 */
private class StopRecordingHandler(private val isVisible: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Every tap calls stopRecording with the same isVisible state held by the caller.
        detectTapGestures(
            onTap = { stopRecording(isVisible) }
        )
    }
}
