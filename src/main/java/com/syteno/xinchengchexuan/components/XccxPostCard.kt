/*
 * Draws one post as a rounded, tappable card. The card shows an author row with avatar, name and
 * time, then an optional title, up to three lines of body text, the image grid, and a footer of
 * counts and actions. Everything it shows comes from the PublicPost and the caller's flags. It
 * holds no state of its own and reports taps only through onClick, onAuthorClick and onLikeClick.
 * The flags combine: the footer row appears when either showStats or showActions is set, and the
 * like and admin entries each also need showActions.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ThumbUpOffAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.design.XccxCyanSoft
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxNavy
import com.syteno.xinchengchexuan.design.XccxOrangeAction
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicPost

/**
 * The time label arrives as relativeTimeText from some lists and as formattedTimestamp from the
 * community feed; either is shown. showActions hides the like and admin entries together.
 */
@Composable
fun XccxPostCard(
    post: PublicPost,
    onClick: () -> Unit,
    onAuthorClick: () -> Unit,
    imageLoader: ImageLoader,
    onLikeClick: (() -> Unit)?,
    maxAttachmentImages: Int?,
    relativeTimeText: String? = null,
    showStats: Boolean = true,
    showLikeAction: Boolean = true,
    showActions: Boolean = true,
    showAdminEntry: Boolean = false,
    formattedTimestamp: String? = null,
) {
    val label = MaterialTheme.typography.labelSmall
    // Modifier order matters here. The outer padding is a gap outside the card that takes no taps.
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded corners. The last padding insets the content inside the tappable area.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(XccxRadius.card)).background(XccxSurface).clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A separate clickable on the author row takes taps there, so tapping the avatar or name
        // calls onAuthorClick instead of the card's onClick.
        Row(Modifier.clickable(onClick = onAuthorClick), verticalAlignment = Alignment.CenterVertically) {
            // The initial stays underneath, so it shows while the avatar loads or when it fails.
            Box(Modifier.size(32.dp).clip(CircleShape).background(XccxCyanSoft), contentAlignment = Alignment.Center) {
                // take(1) gives the first character, or an empty string when the name is empty,
                // which leaves a plain coloured circle.
                Text(post.author.name.take(1), color = XccxNavy, style = MaterialTheme.typography.labelLarge)
                // With no avatar URL, no image is composed at all.
                post.author.avatarUrl?.let { XccxNetworkImage(it, imageLoader, Modifier.size(32.dp), ContentScale.Crop) }
            }
            Column(Modifier.padding(start = 8.dp)) {
                Text(post.author.name, color = XccxInk, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                (relativeTimeText ?: formattedTimestamp)?.let { Text(it, color = XccxMuted, style = label) }
            }
        }
        // Blank titles, including whitespace-only ones, are skipped, so no empty title line is
        // drawn.
        if (post.title.isNotBlank()) {
            Text(post.title, color = XccxInk, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The body is capped at three lines ending in an ellipsis, against two for the title.
        Text(post.content, color = XccxInk, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // maxAttachmentImages is passed through as given; XccxPostImageGrid decides how many
        // images appear.
        XccxPostImageGrid(post.imageUrls, imageLoader, maxAttachmentImages)
        if (showStats || showActions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showStats) {
                    Text("浏览 ${post.viewCount} · 评论 ${post.commentCount} · 收藏 ${post.favoriteCount}", color = XccxMuted, style = label)
                }
                // The weighted spacer pushes the like and admin entries to the right end, whether
                // or not the stats text is drawn.
                Spacer(Modifier.weight(1f))
                // The like entry is still drawn when onLikeClick is null; it just takes no taps,
                // so the count stays visible.
                if (showActions && showLikeAction) {
                    Row(
                        Modifier.clickable(enabled = onLikeClick != null) { onLikeClick?.invoke() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.ThumbUpOffAlt, contentDescription = "点赞", modifier = Modifier.size(16.dp), tint = XccxMuted)
                        Text(" ${post.likeCount}", color = XccxMuted, style = label)
                    }
                }
                // The admin entry calls the same onClick as the card itself.
                if (showActions && showAdminEntry) {
                    Text("管理", Modifier.padding(start = 12.dp).clickable(onClick = onClick), color = XccxOrangeAction, style = label)
                }
            }
        }
    }
}
