/*
 * Click action for one emoji that records its key as recent only when isLittle is true, then
 * always hands the emoji and its group to onEmojiClick.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.RecentEmojiManager
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

internal class SelectEmojiActionSmall(
    private val isLittle: Boolean,
    private val emoji: Emoji,
    private val onEmojiClick: (EmojiGroup, Emoji) -> Unit,
    private val currentGroup: EmojiGroup
) : () -> Unit {
    override fun invoke() {
        if (isLittle) {
            RecentEmojiManager.updateRecentEmoji(emoji.key)
        }
        onEmojiClick(currentGroup, emoji)
    }
}
