/* Stands in for the TUIKit atomicx recorder's stop (not in the vendored slice): hiding the recording panel ends its recording. */
package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

import androidx.compose.runtime.MutableState

internal fun stopRecording(isVisible: MutableState<Boolean>) {
    isVisible.value = false
}
