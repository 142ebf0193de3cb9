package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

/**
 * Get the Message Playing State from the Global Audio Player
 */
internal val LocalAudioPlayingState: ProvidableCompositionLocal<MutableState<AudioPlayingState>> = compositionLocalOf { 
    // Used when no provider is present, so reads still get a state that starts from
    // AudioPlayingState().
    mutableStateOf(AudioPlayingState()) 
}

/**
 * Check if a message is currently playing
 */
internal fun AudioPlayingState.isMessagePlaying(messageId: String): Boolean {
    // A matching playingMessageId counts only while isPlaying is true.
    return isPlaying && playingMessageId == messageId
}
