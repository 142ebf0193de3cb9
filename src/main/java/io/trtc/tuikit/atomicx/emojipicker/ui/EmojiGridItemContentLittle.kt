/*
 * Renders one cell of an emoji grid from its index, but its click action records the emoji as
 * recent only when isLittle is set; long press writes the emoji into the shared detail state, and
 * the cell is drawn as a padded square EmojiItem.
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

class EmojiGridItemContentLittle(
    private val items: List<Emoji>,
    private val isLittle: Boolean,
    private val onEmojiClick: (EmojiGroup, Emoji) -> Unit,
    private val currentGroup: EmojiGroup,
    private val showDetailEmojiState: MutableState<Emoji?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val emoji = items[index]
        val showDetail = remember(emoji) {
            ShowDetailEmojiActionSmall(emoji, showDetailEmojiState)
        }
        // isLittle is a key, so changing it rebuilds the click action instead of reusing one that
        // made the opposite choice about recording the emoji.
        val onClick = remember(isLittle, emoji, onEmojiClick, currentGroup) {
            SelectEmojiActionSmall(isLittle, emoji, onEmojiClick, currentGroup)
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
