/*
 * Shows the post search page: a query field with back and search actions, then a body chosen by
 * the LoadState in postSearchResults. While idle it lists saved queries as chips that rerun a
 * search; loading, empty and error states each get their own view, and loaded posts go to
 * PostSearchResults. That list follows the index of its last visible row through a snapshotFlow
 * and hands it to PostSearchLoadMoreCollector, with a load-more button at the end while more
 * results remain. Query text, submission and paging all go out as AppIntents; the screen holds
 * only the list scroll state.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.xccxCommunityTabIcon
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.model.PublicPost

/**
 * Before a search, the device's search history; after it, the matching posts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PostSearchScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { dispatch(AppIntent.Back) }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = XccxInk)
            }
            // Each keystroke goes out as UpdatePostSearch, and the field shows postSearchQuery, so
            // typed text appears only once the state holds it. The keyboard search action and the
            // button send the same SubmitPostSearch.
            OutlinedTextField(
                value = state.postSearchQuery,
                onValueChange = { dispatch(AppIntent.UpdatePostSearch(it)) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索帖子标题或内容") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { dispatch(AppIntent.SubmitPostSearch) }),
            )
            TextButton(onClick = { dispatch(AppIntent.SubmitPostSearch) }, content = ComposableSingletonsMainScreens.searchText)
        }
        when (val results = state.postSearchResults) {
            // Idle with no saved history draws nothing below the search bar.
            LoadState.Idle -> if (state.postSearchHistory.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("搜索历史", color = XccxInk, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { dispatch(AppIntent.ClearPostSearch) }) { Text("清空", color = XccxMuted) }
                }
                FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip sends its query first and the submit second, so the query is updated
                    // before the search is submitted.
                    state.postSearchHistory.forEach { query ->
                        AssistChip(
                            onClick = {
                                dispatch(AppIntent.UpdatePostSearch(query))
                                dispatch(AppIntent.SubmitPostSearch)
                            },
                            label = { Text(query) },
                        )
                    }
                }
            }
            LoadState.Loading -> XccxLoadingState()
            LoadState.Empty -> LazyColumn { item(content = ComposableSingletonsPublicDetailScreens.noPostSearchResults) }
            is LoadState.Error -> XccxEmptyState("搜索失败", results.message, xccxCommunityTabIcon)
            is LoadState.Content -> PostSearchResults(results.value, state, dispatch, imageLoader)
        }
    }
}

@Composable
private fun PostSearchResults(posts: List<PublicPost>, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val listState = rememberLazyListState()
    // Keyed on the posts and both paging flags, the effect restarts whenever they change, so the
    // collector is rebuilt with the current state instead of the one captured at launch.
    LaunchedEffect(listState, posts, state.postSearchHasMore, state.isLoadingMorePostSearch) {
        // Emits the index of the last visible item, or 0 when nothing is laid out; snapshotFlow
        // emits only when that index changes.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(PostSearchLoadMoreCollector(listState, state, dispatch))
    }
    // Built once per composition and invoked per index with the item scope.
    val item = PostSearchPostItem(posts, dispatch, imageLoader)
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // Keys come from postId, so rows keep their state when more pages are appended; the key
        // lambda casts each element to PublicPost, and every row gets the null content type.
        items(
            count = posts.size,
            key = PostSearchItemKey({ (it as PublicPost).postId }, posts),
            contentType = PostSearchContentType({ null }, posts),
        ) { index -> item(this, index) }
        // While more results remain, a trailing button lets the user ask for the next page
        // directly with LoadMorePostSearch.
        if (state.postSearchHasMore) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    TextButton(onClick = { dispatch(AppIntent.LoadMorePostSearch) }, content = ComposableSingletonsPublicDetailScreens.loadMorePostSearchText)
                }
            }
        }
    }
}
