/*
 * Composable renderer for one lazy-list post: the item at the given index becomes a post card with
 * actions hidden, whose clicks dispatch Navigate intents to the post's detail route or its
 * author's profile route.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.components.XccxPostCard
import com.syteno.xinchengchexuan.model.PublicPost

/** Renders one post of the user's profile post list. */
class UserProfilePostItemContent(
    private val items: List<PublicPost>,
    private val dispatch: (AppIntent) -> Unit,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // get throws for an index outside items, so the lazy list's count must equal items.size.
        val post: PublicPost = items.get(index)
        val publishedText: String = formatCommentPublishedAt(post.publishedAt)
        XccxPostCard(
            post,
            { dispatch(AppIntent.Navigate(AppRoute.PostDetail(post.postId))) },
            { dispatch(AppIntent.Navigate(AppRoute.UserProfile(post.author.authorId))) },
            imageLoader,
            null,
            3,
            publishedText,
            showActions = false,
        )
    }
}
