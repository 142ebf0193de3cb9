/*
 * Renders one cell of an emoji grid from its index: it looks up the emoji, builds a long-press
 * action that writes it into the shared detail state and a click action that records it as recent
 * and reports it with the current group, then draws it as a padded square EmojiItem.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

class EmojiGridItemContent(
    private val items: List<Emoji>,
    private val onEmojiClick: (EmojiGroup, Emoji) -> Unit,
    private val currentGroup: EmojiGroup,
    private val showDetailEmojiState: MutableState<Emoji?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val emoji = items[index]
        // Kept across recompositions and rebuilt only when the emoji changes.
        val showDetail = remember(emoji) {
            ShowDetailEmojiAction(emoji, showDetailEmojiState)
        }
        val onClick = remember(emoji, onEmojiClick, currentGroup) {
            SelectEmojiAction(emoji, onEmojiClick, currentGroup)
        }
        EmojiItem(
            emoji = emoji,
            onLongPress = showDetail,
            onClick = onClick,
            modifier = Modifier
                .padding(4.dp)
                .aspectRatio(1f)
        )
    }
}
