/*
 * Renders one post-search result card, picked by index. The card gets separate post and author
 * click handlers, both built from the same post and dispatch. Attachment images are capped at
 * three.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.components.XccxPostCard
import com.syteno.xinchengchexuan.model.PublicPost

internal class PostSearchPostItem(
    private val items: List<PublicPost>,
    private val dispatch: (AppIntent) -> Unit,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Read once so both handlers and the timestamp refer to the same post; an index outside
        // items throws.
        val post = items[index]
        XccxPostCard(
            post = post,
            onClick = PostSearchNavigatePost(dispatch, post),
            onAuthorClick = PostSearchNavigateProfile(dispatch, post),
            imageLoader = imageLoader,
            null,
            maxAttachmentImages = 3,
            relativeTimeText = formatCommentPublishedAt(post.publishedAt),
            true,
            showLikeAction = false,
        )
    }
}
