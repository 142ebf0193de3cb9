/*
 * Loads a user's public profile whenever the user id changes, and draws the loading, failure or
 * content view from state.userProfile. The content is one lazy list. It has a header with counts
 * and follow and chat buttons, then the posts or an empty placeholder, then a loading row while
 * more posts load. Each change in the last visible index goes to UserProfileLoadMoreCollector,
 * which is also given the profile, the state and dispatch.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicUserProfile

/**
 * A user's public page (routes UserProfile and PublicProfile): who they are, follow, chat, and
 * their posts, more on scroll.
 */
@Composable
fun UserProfileScreen(userId: String, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // Keyed on userId, so the refresh runs on first composition and again for each new user id,
    // not on every recomposition.
    LaunchedEffect(userId) { dispatch(AppIntent.RefreshPublicProfile(userId)) }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar("个人主页", { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        // Error and Empty share one retry view that sends the same refresh; Idle and Loading both
        // show the spinner.
        when (val profile = state.userProfile) {
            is LoadState.Content -> UserProfileContent(profile.value, state, dispatch, imageLoader)
            is LoadState.Error, LoadState.Empty -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ComposableSingletonsPublicDetailScreens.profileUnavailable()
                TextButton(onClick = { dispatch(AppIntent.RefreshPublicProfile(userId)) }, content = ComposableSingletonsPublicDetailScreens.reloadText)
            }
            LoadState.Idle, LoadState.Loading -> XccxLoadingState()
        }
    }
}

@Composable
private fun UserProfileContent(profile: PublicUserProfile, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // The list state lives only inside the content view. Leaving Content, for instance back to
    // Loading, drops it, and the list starts at the top again.
    val listState = rememberLazyListState()
    // The effect restarts when the profile or the loading flag changes, so the collector always
    // holds current values. snapshotFlow emits the last visible index only when it changes, and
    // emits 0 before any item is laid out.
    LaunchedEffect(listState, profile, state.isLoadingMoreUserProfilePosts) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(UserProfileLoadMoreCollector(listState, profile, state, dispatch))
    }
    val posts = profile.posts.items
    // Built once per composition, then called with each item's scope and index.
    val postItem = UserProfilePostItemContent(posts, dispatch, imageLoader)
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        item {
            Column(Modifier.fillMaxWidth().background(XccxSurface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(profile.nickname, color = XccxInk, style = MaterialTheme.typography.titleLarge)
                if (profile.bio.isNotBlank()) Text(profile.bio, color = XccxMuted, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "发帖 ${profile.publishedPostCount} · 获赞 ${profile.receivedLikeCount} · 粉丝 ${profile.followerCount}",
                    color = XccxMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The follow kind is "user", and the boolean is the wanted state: false to
                    // unfollow, true to follow.
                    if (profile.isFollowing) {
                        OutlinedButton(
                            onClick = { dispatch(AppIntent.ToggleFollow("user", profile.userId, false)) },
                            content = ComposableSingletonsPublicDetailScreens.unfollowText,
                        )
                    } else {
                        Button(onClick = { dispatch(AppIntent.ToggleFollow("user", profile.userId, true)) }) { Text("关注") }
                    }
                    OutlinedButton(
                        onClick = { dispatch(AppIntent.Navigate(AppRoute.Conversation(profile.userId))) },
                        content = ComposableSingletonsPublicDetailScreens.privateChatContent,
                    )
                }
            }
        }
        if (posts.isEmpty()) {
            item(content = ComposableSingletonsPublicDetailScreens.emptyUserPosts)
        } else {
            // Keys come from postId; where the key lookup gives null, the index is used instead,
            // e.g. key 3 for the fourth post.
            items(
                count = posts.size,
                key = UserProfilePostsKeyAt({ (it as PublicPost).postId }, posts).let { keyAt -> { index: Int -> keyAt(index) ?: index } },
                contentType = UserProfilePostsContentTypeAt(UserProfilePostsDefaultContentType, posts),
            ) { index -> postItem(this, index) }
        }
        // Appended after the posts, so the loading row always sits at the very end of the list.
        if (state.isLoadingMoreUserProfilePosts) item(content = ComposableSingletonsPublicDetailScreens.loadingItem)
    }
}
