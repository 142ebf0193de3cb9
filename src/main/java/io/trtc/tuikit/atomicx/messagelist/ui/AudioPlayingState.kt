/*
 * Immutable snapshot of audio playback: whether it is playing, which message, and the position.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

data class AudioPlayingState(
    val isPlaying: Boolean = false,
    val playingMessageId: String? = null,
    val playPosition: Int = 0
)
