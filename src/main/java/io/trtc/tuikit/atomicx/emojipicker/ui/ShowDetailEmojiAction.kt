/*
 * Long-press action that sets the shared detail state to this one emoji, replacing any value held
 * there.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.runtime.MutableState
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

internal class ShowDetailEmojiAction(
    private val emoji: Emoji,
    private val showDetailEmojiState: MutableState<Emoji?>
) : () -> Unit {
    override fun invoke() {
        showDetailEmojiState.value = emoji
    }
}
