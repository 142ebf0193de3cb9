/*
 * Builds the profile list pages for favourite posts, favourite listings, follows and the user's
 * own posts, plus the detail page for one own post. Each list page reads a LoadState from
 * AppUiState and passes it through profileListState, which turns idle, loading, empty and error
 * into a single placeholder item and hands loaded items to the page's row builder. The follows,
 * favourite listings and my-posts pages restart a LaunchedEffect keyed on their paging flags,
 * while favourite posts hand the same inputs to FavoritesScrollEffect. Cards share
 * profileCardModifier, and every action leaves as an AppIntent.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.app.formatListingPriceWan
import com.syteno.xinchengchexuan.app.postTypeLabel
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.components.XccxPostListEmptyState
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.design.XccxRed
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.AppFavoriteSummary
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.Region

/** Loading, error and empty states shared by the profile lists; [content] gets the loaded items. */
internal fun <T> LazyListScope.profileListState(
    state: LoadState<List<T>>,
    emptyTitle: String,
    emptySubtitle: String,
    content: LazyListScope.(List<T>) -> Unit,
) {
    // Idle counts as loading, so a list not yet requested still shows the spinner. Only
    // LoadState.Empty gets the empty texts; Content hands its list to content, which adds the rows
    // itself even if that list holds nothing.
    when (state) {
        LoadState.Idle, LoadState.Loading -> item { XccxLoadingState() }
        LoadState.Empty -> item { XccxPostListEmptyState(emptyTitle, emptySubtitle) }
        is LoadState.Error -> item { XccxPostListEmptyState("加载失败", state.message) }
        is LoadState.Content -> content(state.value)
    }
}

/**
 * A getter, so each read builds a new chain. Padding before clip leaves the 14dp by 5dp margin
 * outside the card, clip before background rounds the surface, and callers append clickable and
 * inner padding after it so the ripple stays inside the rounded card.
 */
internal val profileCardModifier
    get() = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).clip(RoundedCornerShape(XccxRadius.card)).background(XccxSurface)

@Composable
fun FavoritesScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val listState = rememberLazyListState()
    // Only loaded posts reach the scroll effect; every other state gives it an empty list.
    val posts = (state.favoritePosts as? LoadState.Content)?.value.orEmpty()
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ProfileTopBar("收藏的帖子", dispatch)
        LazyColumn(Modifier.weight(1f), listState) {
            profileListState(state.favoritePosts, "还没有收藏的帖子", "在帖子详情里点收藏，会集中显示在这里") { items ->
                FavoritePostsItem(items, imageLoader, dispatch, state)
            }
        }
    }
    FavoritesScrollEffect(listState, posts, state, dispatch)
}

@Composable
internal fun FavoritePostCard(
    item: AppFavoriteSummary,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (Boolean) -> Unit,
) {
    // The whole card opens the post, while the favourite button inside handles its own taps.
    Column(profileCardModifier.clickable(onClick = onClick).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(item.authorAvatarUrl, item.authorName.orEmpty(), imageLoader, 24)
            Text(item.authorName.orEmpty(), Modifier.weight(1f).padding(start = 6.dp), color = XccxMuted, style = MaterialTheme.typography.labelMedium)
            // Sends the opposite of isFavorite, so the caller receives the wanted new state: true
            // to add, false to remove.
            TextButton(onClick = { onToggleFavorite(!isFavorite) }) { Text(if (isFavorite) "取消收藏" else "收藏", color = XccxOrange) }
        }
        Text(item.title, color = XccxInk, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        item.excerpt?.let { Text(it, color = XccxMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // Missing counts show as 0.
        Text(
            "${item.viewCount ?: 0} 浏览 · ${item.likeCount ?: 0} 赞 · ${item.commentCount ?: 0} 评论",
            color = XccxMuted, style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
fun FavoriteListingsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val listState = rememberLazyListState()
    val listings = (state.favoriteListings as? LoadState.Content)?.value.orEmpty()
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ProfileTopBar("收藏的车源", dispatch)
        LazyColumn(Modifier.weight(1f), listState) {
            profileListState(state.favoriteListings, "还没有收藏的车源", "在车源详情里点收藏，会集中显示在这里") { items ->
                FavoriteListingsItem(items, state, imageLoader, dispatch)
            }
        }
    }
    // Keyed on the listing count and both paging flags, so when a page arrives or loading starts
    // or stops the effect cancels and starts a new watcher built from the current state.
    LaunchedEffect(listState, listings.size, state.favoriteListingsHasMore, state.isLoadingMoreFavoriteListings) {
        FavoriteListingsLoadMoreWatcher(listState, listings, state, dispatch)()
    }
}

@Composable
internal fun FavoriteListingRow(item: AppFavoriteSummary, regions: LoadState<List<Region>>, imageLoader: ImageLoader, onClick: () -> Unit) {
    // The city name resolves only when regions are loaded and one matches listingCityCode;
    // otherwise it is null and drops out of the meta line.
    val city = (regions as? LoadState.Content)?.value?.firstOrNull { it.code == item.listingCityCode }?.name
    Row(profileCardModifier.clickable(onClick = onClick).padding(12.dp)) {
        XccxNetworkImage(
            item.listingImageUrls.firstOrNull().orEmpty(), imageLoader,
            Modifier.size(104.dp, 78.dp).clip(RoundedCornerShape(XccxRadius.card)).background(XccxCanvas), ContentScale.Crop, item.title,
        )
        Column(Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, color = XccxInk, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Kilometres become units of ten thousand km with one decimal and any trailing .0
            // dropped, so 50000 gives 5万公里.
            val mileage = item.listingMileageKm?.let { "${(it / 1000) / 10.0}".removeSuffix(".0") + "万公里" }
            // listOfNotNull skips whichever of month, mileage and city is missing, so no stray
            // separators appear.
            Text(listOfNotNull(item.listingFirstRegistrationMonth, mileage, city).joinToString(" · "), color = XccxMuted, style = MaterialTheme.typography.labelSmall)
            // Without a price there is no price line.
            item.listingPriceCent?.let {
                Text(formatListingPriceWan(it) + "万", color = XccxOrange, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A null filter means all target types; the other codes are sent as they are in
 * SetFollowingFilter.
 */
private val followFilters = listOf(null to "全部", "user" to "用户", "merchant" to "商家")

@Composable
fun FollowingScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val listState = rememberLazyListState()
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ProfileTopBar("我的关注", dispatch)
        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            followFilters.forEach { (type, label) ->
                FilterChip(selected = state.followingTargetType == type, onClick = { dispatch(AppIntent.SetFollowingFilter(type)) }, label = { Text(label) })
            }
        }
        LazyColumn(Modifier.weight(1f), listState) {
            profileListState(state.follows, "还没有关注", "关注感兴趣的车友或商家，会显示在这里") { follows ->
                val content = FollowingItemContent(follows, dispatch)
                // Keys join type and id, so a user and a merchant with the same id, such as user:7
                // and merchant:7, stay separate rows.
                items(follows.size, key = { follows[it].targetType + ":" + follows[it].targetId }) { index -> content(this, index) }
            }
        }
    }
    // Restarts when either paging flag changes, so the collector sees current values; the flow
    // emits -1 while no item is visible.
    LaunchedEffect(listState, state.followsHasMore, state.isLoadingMoreFollows) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(FollowingLoadMoreCollector(state, listState, dispatch))
    }
}

/**
 * Any status other than published, rejected or draft, unknown ones included, reads as 审核中.
 */
internal fun myPostStatusLabel(status: String): String =
    when (status) {
        "published" -> "已发布"
        "rejected" -> "未通过"
        "draft" -> "草稿"
        else -> "审核中"
    }

@Composable
fun MyPostsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val listState = rememberLazyListState()
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ProfileTopBar("我的帖子", dispatch)
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                state.myPostsQuery, { dispatch(AppIntent.UpdateMyPostsSearch(it)) }, Modifier.weight(1f),
                placeholder = { Text("搜索我的帖子") }, singleLine = true,
            )
            TextButton(onClick = { dispatch(AppIntent.SubmitMyPostsSearch) }, content = ComposableSingletonsMainScreens.searchText)
        }
        LazyColumn(Modifier.weight(1f), listState) {
            // Empty is handled here with its own view before profileListState is called, so the
            // blank empty texts passed to it are never shown.
            when (val posts = state.myPosts) {
                LoadState.Empty -> item { ComposableSingletonsMainScreens.noPostsEmpty() }
                else -> profileListState(posts, "", "") { items ->
                    items(items.size, key = { items[it].postId }) { index -> MyPostRow(items[index]) { dispatch(AppIntent.ViewMyPost(items[index])) } }
                }
            }
        }
    }
    // The same restart rule as the follows list, keyed on the my-posts paging flags.
    LaunchedEffect(listState, state.myPostsHasMore, state.isLoadingMoreMyPosts) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(MyPostsLoadMoreCollector<MyPostSummary>(state, listState, dispatch))
    }
}

@Composable
private fun MyPostRow(post: MyPostSummary, onClick: () -> Unit) {
    Column(profileCardModifier.clickable(onClick = onClick).padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("[${postTypeLabel(post.postType)}] ${post.title}", Modifier.weight(1f), color = XccxInk, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(myPostStatusLabel(post.status), color = if (post.status == "rejected") XccxRed else XccxMuted, style = MaterialTheme.typography.labelMedium)
        }
        // Only the first ten characters of updatedAt are shown, and the counts are printed as they
        // are.
        Text("${post.viewCount} 浏览 · ${post.likeCount} 赞 · ${post.commentCount} 评论 · ${post.updatedAt.take(10)}", color = XccxMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** One of my posts with its review reason; a rejected post can also be deleted. */
@Composable
fun MyPostDetailScreen(postId: String, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Prefers selectedMyPost when its id matches the postId argument and falls back to the loaded
    // my-posts list; if neither has it, the page shows a spinner under the top bar.
    val post = state.selectedMyPost?.takeIf { it.postId == postId }
        ?: (state.myPosts as? LoadState.Content)?.value?.firstOrNull { it.postId == postId }
    // Held in this composition only, so a pending confirmation is lost when the page leaves the
    // screen.
    var confirmDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(XccxCanvas).verticalScroll(rememberScrollState())) {
        ProfileTopBar("帖子详情", dispatch)
        // return@Column ends only the column's content, so the dialog check below still runs, and
        // with post null that check fails.
        if (post == null) return@Column XccxLoadingState()
        Column(profileCardModifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(myPostStatusLabel(post.status), color = if (post.status == "rejected") XccxRed else XccxMuted, style = MaterialTheme.typography.labelMedium)
            Text(post.title, color = XccxInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(post.content, color = XccxInk)
            // The reason shows only for rejected posts, even if another status carries one.
            post.reviewReason?.takeIf { post.status == "rejected" }?.let { Text("未通过原因：$it", color = XccxRed) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { dispatch(AppIntent.EditMyPost(post)) }, content = ComposableSingletonsMainScreens.editOutlinedContent)
                // Only rejected posts can be deleted here, and the button is disabled while
                // deletingMyPostId equals this post's id, so it cannot start a second delete
                // meanwhile.
                if (post.status == "rejected") {
                    OutlinedButton(
                        onClick = { confirmDelete = true }, enabled = state.deletingMyPostId != postId,
                        content = ComposableSingletonsMainScreens.deleteContent,
                    )
                }
            }
        }
    }
    // The dialog needs both the flag and a resolved post, since DeleteMyPost carries the post
    // itself.
    if (confirmDelete && post != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除帖子") },
            text = { Text("删除后不可恢复，确定删除这篇未通过审核的帖子吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    dispatch(AppIntent.DeleteMyPost(postId, post))
                }, content = ComposableSingletonsMainScreens.confirmDeleteContent)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsMainScreens.cancelText) },
        )
    }
}
