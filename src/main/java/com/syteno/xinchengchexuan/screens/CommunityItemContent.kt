/*
 * Renders one community post from the list as a card inside a lazy list item, turning taps on the
 * card into navigation intents sent through the supplied dispatch function.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.components.XccxPostCard
import com.syteno.xinchengchexuan.model.PublicPost

internal class CommunityItemContent(
    private val items: List<PublicPost>,
    private val dispatch: (AppIntent) -> Unit,
    private val imageLoader: ImageLoader,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items; an out-of-range index throws.
        val post = items[index]
        val publishedText = formatCommentPublishedAt(post.publishedAt)
        // Tapping the card opens the post detail; tapping the author opens a merchant profile only
        // when the author's role is exactly "merchant", and a user profile otherwise.
        XccxPostCard(post,
            onClick = { dispatch(AppIntent.Navigate(AppRoute.PostDetail(post.postId))) },
            onAuthorClick = {
                dispatch(
                    AppIntent.Navigate(
                        if (post.author.role == "merchant") AppRoute.MerchantProfile(post.author.authorId)
                        else AppRoute.UserProfile(post.author.authorId)
                    )
                )
            },
            imageLoader = imageLoader,
            null,
            3,
            formattedTimestamp = publishedText,
            showStats = true, showAdminEntry = false,
        )
    }
}
