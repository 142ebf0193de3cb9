/*
 * Click action for one emoji: it first records the emoji's key as recent, then hands the emoji and
 * its group to onEmojiClick.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.RecentEmojiManager
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

internal class SelectEmojiAction(
    private val emoji: Emoji,
    private val onEmojiClick: (EmojiGroup, Emoji) -> Unit,
    private val currentGroup: EmojiGroup
) : () -> Unit {
    override fun invoke() {
        RecentEmojiManager.updateRecentEmoji(emoji.key)
        onEmojiClick(currentGroup, emoji)
    }
}
