/*
 * Writes its bound emoji into the shared detail state when invoked, overwriting whatever that
 * state held.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.runtime.MutableState
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

internal class ShowDetailEmojiActionSmall(
    private val emoji: Emoji,
    private val showDetailEmojiState: MutableState<Emoji?>
) : () -> Unit {
    override fun invoke() {
        showDetailEmojiState.value = emoji
    }
}
