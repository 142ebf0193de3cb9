/*
 * Shows the community feed: a header with search and publish, a row of category chips, and a lazy
 * list of post cards driven by state.posts. The file also holds helpers for author routing and
 * relative comment times. On entry, the screen dispatches a refresh once if posts are still
 * loading. It resets the scroll to the top whenever the category changes. It feeds the index of
 * the last visible row into CommunityScreenCollector, restarting that collection whenever the
 * posts, the paging flag or the loading-more flag change.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.xccxCommunityTabIcon
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxNavy
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicPostAuthor
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal val postSearchNavyColor: Color = XccxNavy

// The feed's categories: all posts, or one post type.
internal val communityPostTypes = listOf("all" to "全部", "normal" to "车友分享", "want_to_buy" to "求购", "personal_sale" to "个人卖车")

/**
 * Only the exact role "merchant" opens a storefront; every other author opens a user profile.
 */
internal fun toProfileRoute(author: PublicPostAuthor): AppRoute =
    if (author.role == "merchant") AppRoute.MerchantProfile(author.authorId) else AppRoute.UserProfile(author.authorId)

/**
 * Recent times read as "刚刚", minutes, hours or days ago; older ones as a date, with the year only
 * when it is not this year. Text that is not a time is shown as it came.
 */
internal fun formatCommentPublishedAt(publishedAt: String): String {
    // Unparseable text comes back unchanged; OffsetDateTime.parse needs a time with an offset.
    val time = runCatching { OffsetDateTime.parse(publishedAt) }.getOrNull() ?: return publishedAt
    // now is taken in the time's own offset, so the year comparison below uses the same offset.
    val now = OffsetDateTime.now(time.offset)
    val elapsed = Duration.between(time, now)
    return when {
        // A time in the future also reads as "刚刚".
        elapsed.isNegative || elapsed.toMinutes() < 1 -> "刚刚"
        elapsed.toHours() < 1 -> "${elapsed.toMinutes()}分钟前"
        // Each bucket truncates: 90 minutes has toHours 1 and shows "1小时前", and 47 hours shows
        // "1天前".
        elapsed.toDays() < 1 -> "${elapsed.toHours()}小时前"
        elapsed.toDays() < 7 -> "${elapsed.toDays()}天前"
        // Seven days or more show a date in Asia/Shanghai time. The year is dropped only when it
        // matches now's year in the time's offset.
        time.year == now.year -> time.atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("MM-dd"))
        else -> time.atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }
}

@Composable
fun CommunityScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // This runs once per entry into composition and reads state at that moment. Only Loading
    // triggers a refresh; Idle does not.
    LaunchedEffect(Unit) {
        if (state.posts is LoadState.Loading) dispatch(AppIntent.RefreshPosts)
    }
    val listState = rememberLazyListState()
    // A new category starts at the top: the rows are keyed, so its list would stay at the row the old one was at.
    LaunchedEffect(state.communityType) { listState.scrollToItem(0) }
    // The keys restart the collection whenever posts or the paging flags change, so the collector
    // is rebuilt with current state. The flow emits the index of the last visible row, or 0 when
    // nothing is laid out.
    LaunchedEffect(listState, state.posts, state.postsHasMore, state.isLoadingMorePosts) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(CommunityScreenCollector<Int>(state, listState, dispatch))
    }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("社区", color = XccxInk, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.PostSearch)) }) {
                Icon(Icons.Rounded.Search, contentDescription = "搜索帖子", tint = XccxInk)
            }
            TextButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.PostCreate)) }, content = ComposableSingletonsMainScreens.publishText)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            communityPostTypes.forEach { (type, label) ->
                FilterChip(selected = state.communityType == type, onClick = { dispatch(AppIntent.SelectCommunityType(type)) }, label = { Text(label) })
            }
        }
        LazyColumn(Modifier.fillMaxSize().testTag("communityPosts"), state = listState) {
            when (val posts = state.posts) {
                // Idle and Loading both show the loading row.
                LoadState.Idle, LoadState.Loading -> item { XccxLoadingState() }
                // The empty message depends on the category: one for "all" and another when only
                // the chosen category is empty.
                LoadState.Empty -> item(
                    content = if (state.communityType == "all") ComposableSingletonsMainScreens.emptyPublicPosts else ComposableSingletonsMainScreens.emptyCurrentCategory,
                )
                is LoadState.Error -> item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The error row shows the message, with a retry that dispatches
                        // RefreshPosts.
                        XccxEmptyState("帖子加载失败", posts.message, xccxCommunityTabIcon)
                        TextButton(onClick = { dispatch(AppIntent.RefreshPosts) }, content = ComposableSingletonsMainScreens.reloadText)
                    }
                }
                is LoadState.Content -> {
                    val items = posts.value
                    val content = CommunityItemContent(items, dispatch, imageLoader)
                    items(
                        count = items.size,
                        key = CommunityItemKey({ (it as PublicPost).postId }, items).let { keyAt -> { index: Int -> keyAt(index) ?: index } },
                        contentType = CommunityItemContentType(CommunityItemNoContentType, items),
                    ) { index -> with(content) { Content(index) } }
                    // The load-more row is appended only while postsHasMore is set, and it loads
                    // more only on a tap.
                    if (state.postsHasMore) {
                        item {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                TextButton(onClick = { dispatch(AppIntent.LoadMoreCommunity) }, content = ComposableSingletonsMainScreens.loadMoreText)
                            }
                        }
                    }
                }
            }
        }
    }
}
