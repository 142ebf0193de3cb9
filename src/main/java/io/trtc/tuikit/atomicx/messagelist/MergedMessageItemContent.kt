/*
 * Draws the message at a given lazy-list index through MessageItem, animating its placement within
 * the list.
 */
package io.trtc.tuikit.atomicx.messagelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class MergedMessageItemContent(
    private val items: List<MessageInfo>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) = with(itemScope) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        MessageItem(
            item,
            modifier = Modifier
                .animateItem()
        )
    }

}
