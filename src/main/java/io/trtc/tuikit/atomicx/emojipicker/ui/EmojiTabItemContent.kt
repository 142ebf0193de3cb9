/*
 * Renders one emoji group's icon as a 40dp clickable tab in a lazy list, filling a rounded
 * background only when its index equals selectedIndex. Selection is owned by the caller: taps are
 * only reported through onSelectedChanged, so the highlight moves only once the caller builds a
 * new instance with the updated index.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import io.trtc.tuikit.atomicx.basecomponent.theme.ColorScheme
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

class EmojiTabItemContent(
    private val items: List<EmojiGroup>,
    private val onSelectedChanged: (Int) -> Unit,
    private val selectedIndex: Int,
    private val colors: ColorScheme,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside items, so the lazy list must be sized from the same list.
        val group = items[index]
        AsyncImage(
            model = group.emojiGroupIconUrl,
            contentDescription = "",
            modifier = Modifier
                .size(40.dp)
                .clickable { onSelectedChanged(index) }
                .background(
                    color = if (selectedIndex == index) { colors.bgColorBubbleReciprocal } else { Colors.transparent },
                    shape = RoundedCornerShape(4.dp)
                ),
            contentScale = ContentScale.Fit
        )
    }
}
