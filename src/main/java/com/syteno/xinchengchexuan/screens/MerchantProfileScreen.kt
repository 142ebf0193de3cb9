/*
 * Shows one merchant's public profile: a header with a follow toggle, then a tab row that switches
 * the same list between the merchant's on-sale listings and its posts. Everything is read from
 * AppUiState, and every action, including follow, back and paging, goes out through dispatch as an
 * AppIntent. The tab index is saved state, and the load-more callback reads it together with the
 * newest state. The callback then asks for the next page of whichever tab is open. The list is
 * built only once the profile itself is Content.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxPostCard
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicPost

/**
 * Wraps XccxPostCard with a 14dp side inset and a 10dp gap below; it passes an empty author
 * handler, so tapping the author does nothing, passes null for likes and caps attachments at
 * three.
 */
@Composable
internal fun MerchantProfilePostCard(post: PublicPost, imageLoader: ImageLoader, onClick: () -> Unit) {
    Box(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp)) {
        XccxPostCard(post = post, onClick = onClick, onAuthorClick = {}, imageLoader = imageLoader, onLikeClick = null, maxAttachmentImages = 3)
    }
}

/** Profile, then the on-sale listings or the posts; the next page loads near the end of either. */
@Composable
fun MerchantProfileScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // 0 is the listings tab and 1 the posts tab; rememberSaveable keeps the choice across activity
    // recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Read through rememberUpdatedState so the load-more lambda sees the newest state and tab even
    // if LoadMoreEffect keeps the lambda it was first given.
    val latestState by rememberUpdatedState(state)
    val latestTab by rememberUpdatedState(tab)
    LoadMoreEffect(listState) {
        // The count includes the header and any loading or empty items, so with 11 items the
        // callback goes on only for an index of 8 or more.
        if (it < listState.layoutInfo.totalItemsCount - 3) return@LoadMoreEffect
        val current = latestState
        if (latestTab == 0) {
            // Listing paging flags live inside the loaded profile, so nothing is asked for until
            // the profile is Content.
            val listings = (current.merchantProfile as? LoadState.Content)?.value?.listings
            // Requiring hasMore and no load in flight stops repeated callbacks while scrolling
            // from sending duplicate page requests.
            if (listings?.hasMore == true && !current.isLoadingMoreMerchantProfileListings) loadMoreMerchantListings(dispatch)
        } else if (current.merchantProfilePostsHasMore && !current.isLoadingMoreMerchantProfilePosts) {
            loadMoreMerchantPosts(dispatch)
        }
    }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar("商家主页", { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        val profile = state.merchantProfile
        // Only an Error shows a message; every other non-Content state shows a single loading
        // item, and the return skips the list below.
        if (profile !is LoadState.Content) {
            if (profile is LoadState.Error) XccxEmptyState("商家主页不可用", profile.message, Icons.Rounded.Storefront)
            else LazyColumn { item(content = ComposableSingletonsPublicDetailScreens.loadingItem) }
            return@Column
        }
        val merchant = profile.value
        // listState belongs only to this list, so paging is watched only once the profile has
        // loaded.
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Header and tab row share one item, so they scroll away together.
            item {
                Column(Modifier.fillMaxWidth().background(XccxSurface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(merchant.name, Modifier.weight(1f), color = XccxInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // Sends the opposite of the current follow flag; the button style only
                        // changes once the state reports the new value.
                        val follow = { dispatch(AppIntent.ToggleFollow("merchant", merchant.merchantId, !merchant.isFollowing)) }
                        if (merchant.isFollowing) OutlinedButton(onClick = follow, content = ComposableSingletonsPublicDetailScreens.unfollowText)
                        else Button(onClick = follow) { Text("关注") }
                    }
                    Text(merchant.intro, color = XccxMuted, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "经营${merchant.operatingYears}年 · 在售${merchant.onSaleCount}辆 · 粉丝${merchant.followerCount} · 获赞${merchant.receivedLikeCount}",
                        color = XccxMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // The label's index is stored as the tab, so its order must match the 0 and 1
                    // checks below.
                    listOf("在售车源", "动态").forEachIndexed { index, label ->
                        Text(
                            label,
                            Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).clickable { tab = index }.padding(vertical = 8.dp),
                            color = if (tab == index) XccxOrange else XccxInk,
                            fontWeight = if (tab == index) FontWeight.Bold else FontWeight.Normal,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
            }
            if (tab == 0) {
                val listings = merchant.listings.items
                // The empty placeholder is its own item, so an empty list still shows header, tabs
                // and the message.
                if (listings.isEmpty()) item(content = ComposableSingletonsPublicDetailScreens.emptyMerchantListings)
                // Compares the signed-in account's merchant id with this merchant's; with no
                // account profile the left side is null.
                val isOwnMerchant = state.accountProfile?.merchantId == merchant.merchantId
                val card = MerchantProfileListingItem(listings, isOwnMerchant, dispatch, imageLoader, state)
                // LazyColumn needs unique keys, so a listing id that appears twice across pages
                // would fail here.
                itemsIndexed(listings, key = { _, listing -> listing.listingId }) { index, _ -> card(this, index) }
                // A loading row is added after the last item only while the next page is in
                // flight.
                if (state.isLoadingMoreMerchantProfileListings) item(content = ComposableSingletonsPublicDetailScreens.loadingItem)
            } else {
                // Posts load apart from the profile, so this tab can show loading or an error
                // while the header is already shown.
                when (val posts = state.merchantProfilePosts) {
                    is LoadState.Content -> {
                        if (posts.value.isEmpty()) item(content = ComposableSingletonsPublicDetailScreens.emptyMerchantPosts)
                        val postItem = MerchantProfilePostItem(posts.value, imageLoader, dispatch)
                        itemsIndexed(posts.value, key = { _, post -> post.postId }) { index, _ -> postItem(this, index) }
                        if (state.isLoadingMoreMerchantProfilePosts) item(content = ComposableSingletonsPublicDetailScreens.loadingItem)
                    }
                    is LoadState.Error -> item { XccxEmptyState("动态加载失败", posts.message, Icons.Rounded.Storefront) }
                    else -> item(content = ComposableSingletonsPublicDetailScreens.loadingItem)
                }
            }
        }
    }
}
