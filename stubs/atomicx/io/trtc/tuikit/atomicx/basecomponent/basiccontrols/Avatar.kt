/*
 * Stands in for the TUIKit atomicx base controls Avatar and Badge (not in the vendored slice): an
 * image avatar that falls back to the first character of its placeholder text, and an unread badge.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

sealed class AvatarContent {
    class Image(val imageUrl: String?, val placeholderText: String = "") : AvatarContent()
}

enum class AvatarSize(val dp: Dp) { S(32.dp), M(40.dp), L(48.dp) }

enum class AvatarShape { Round, RoundRectangle }

@Composable
fun Avatar(
    content: AvatarContent,
    modifier: Modifier = Modifier,
    size: AvatarSize = AvatarSize.M,
    shape: AvatarShape = AvatarShape.Round,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalTheme.current.colors
    val clip = if (shape == AvatarShape.Round) CircleShape else RoundedCornerShape(6.dp)
    Box(
        modifier = (if (onClick == null) modifier else modifier.clickable(onClick = onClick)).size(size.dp).clip(clip).background(colors.buttonColorPrimaryDefault),
        contentAlignment = Alignment.Center,
    ) {
        when (content) {
            is AvatarContent.Image -> {
                Text(content.placeholderText.take(1), color = colors.textColorButton, fontSize = (size.dp.value * 0.4f).sp)
                if (!content.imageUrl.isNullOrBlank()) {
                    AsyncImage(model = content.imageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(size.dp))
                }
            }
        }
    }
}

/** The URL-and-name form of the avatar; a name's first character stands in until the image loads. */
@Composable
fun Avatar(
    avatarUrl: String? = null,
    name: String = "",
    modifier: Modifier = Modifier,
    imageUrl: String? = avatarUrl,
    url: String? = imageUrl,
    content: String = name,
    size: AvatarSize = AvatarSize.M,
    onClick: (() -> Unit)? = null,
) = Avatar(AvatarContent.Image(url, content), modifier, size, onClick = onClick)

@Composable
fun Badge(content: String = "", modifier: Modifier = Modifier, text: String = content) {
    val colors = LocalTheme.current.colors
    Box(
        modifier = modifier.defaultMinSize(18.dp, 18.dp).background(colors.textColorError, CircleShape).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.textColorButton, fontSize = 11.sp)
    }
}
