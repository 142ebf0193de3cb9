/*
 * Renders one cell of a selectable avatar grid by index, reading the shared selected state to
 * decide whether to draw a highlight border. Clicking an avatar first reports its URL to the
 * callback and then writes it into that same state, so recomposition moves the border to the
 * clicked cell and removes it from the previously selected one.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarContent
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarShape
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarSize
import io.trtc.tuikit.atomicx.basecomponent.theme.ColorScheme

/**
 * 按下标取出头像地址并渲染可选中的群头像，选中项带边框
 */
internal class GroupAvatarItemContent(
    private val items: List<Any?>,
    private val colors:ColorScheme,
    private val onGroupAvatarSelected: (String) -> Unit,
    private val selected: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A non-String item at this index throws a ClassCastException.
        val url = items[index] as String

        // Compared by string equality, so every cell whose URL equals the stored value gets the
        // border.
        val isSelected = url == selected.value

        val borderModifier = if (isSelected) {
            Modifier.border(
                width = 2.dp,
                color = colors.textColorLink,
                shape = RoundedCornerShape(8.dp)
            )
        } else {
            Modifier
        }

        val avatarContent = AvatarContent.Image(url)
        Avatar(
            content = avatarContent,
            modifier = borderModifier,
            shape = AvatarShape.RoundRectangle,
            size = AvatarSize.L,
            onClick = {
                onGroupAvatarSelected(url)
                selected.value = url
            }
        )
    }
}
