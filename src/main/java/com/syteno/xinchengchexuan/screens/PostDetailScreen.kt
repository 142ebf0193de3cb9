/*
 * Builds the post detail page: the post body, a paged comment list with folded reply threads, a
 * pinned comment box, and a report dialog. Every piece reads AppUiState and reports taps and edits
 * as AppIntent values through dispatch, so drafts, likes, sorting, paging and reply targets all
 * live in that shared state. PostDetailScreen requests the post whenever its ID changes. It then
 * lays out PostDetailBody and the postComments items in one scrolling list, with PostCommentInput
 * below that list. PostReportDialog is drawn over the page whenever showPostReportDialog is set.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxPostImageGrid
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrangeAction
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicComment
import com.syteno.xinchengchexuan.model.PublicPost

// Reason codes the report service takes, with what the reader sees.
private val postReportReasons = listOf(
    "spam" to "垃圾广告",
    "fraud" to "虚假信息或诈骗",
    "abuse" to "辱骂或人身攻击",
    "illegal" to "违法违规内容",
    "other" to "其他",
)

/**
 * Refreshes whenever postId changes. Error and Empty share a retry button that repeats the same
 * refresh, while Idle and Loading show only a spinner.
 */
@Composable
fun PostDetailScreen(postId: String, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    LaunchedEffect(postId) { dispatch(AppIntent.RefreshPostDetail(postId)) }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar("帖子详情", { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        when (val selected = state.selectedPost) {
            is LoadState.Content -> {
                // Weight 1f gives the list the leftover height, so the comment box below stays
                // pinned at the bottom instead of scrolling away.
                LazyColumn(Modifier.weight(1f)) {
                    item { PostDetailBody(selected.value, state, dispatch, imageLoader) }
                    postComments(selected.value, state, dispatch)
                }
                PostCommentInput(state, dispatch)
            }
            is LoadState.Error, LoadState.Empty -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ComposableSingletonsPublicDetailScreens.postUnavailable()
                TextButton(onClick = { dispatch(AppIntent.RefreshPostDetail(postId)) }, content = ComposableSingletonsPublicDetailScreens.reconnectText)
            }
            LoadState.Idle, LoadState.Loading -> XccxLoadingState()
        }
    }
    // The dialog is placed outside the Column, so it can open whatever load state the post is in.
    if (state.showPostReportDialog) PostReportDialog(state, dispatch)
}

/**
 * The counts shown are the post's own fields, while liked, favorite and following come from
 * separate state flags. A label therefore follows its flag, and the number follows the post.
 */
@Composable
private fun PostDetailBody(post: PublicPost, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    Column(Modifier.fillMaxWidth().background(XccxSurface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole author block, both name and time, is clickable and opens that author's
            // profile route.
            Column(Modifier.weight(1f).clickable { dispatch(AppIntent.Navigate(toProfileRoute(post.author))) }) {
                Text(post.author.name, color = XccxInk, style = MaterialTheme.typography.titleSmall)
                Text(formatCommentPublishedAt(post.publishedAt), color = XccxMuted, style = MaterialTheme.typography.labelSmall)
            }
            OutlinedButton(onClick = { dispatch(AppIntent.FollowPostAuthor) }) { Text(if (state.isFollowingPostAuthor) "已关注" else "关注") }
        }
        Text(post.title, color = XccxInk, style = MaterialTheme.typography.titleLarge)
        Text(post.content, color = XccxInk, style = MaterialTheme.typography.bodyLarge)
        XccxPostImageGrid(post.imageUrls, imageLoader)
        Text("浏览 ${post.viewCount} · 评论 ${post.commentCount}", color = XccxMuted, style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { dispatch(AppIntent.TogglePostLike) }) {
                Text(if (state.isPostLiked) "已赞 ${post.likeCount}" else "点赞 ${post.likeCount}", color = if (state.isPostLiked) XccxOrangeAction else XccxInk)
            }
            TextButton(onClick = { dispatch(AppIntent.TogglePostFavorite) }) {
                Text(if (state.isPostFavorite) "已收藏 ${post.favoriteCount}" else "收藏 ${post.favoriteCount}", color = if (state.isPostFavorite) XccxOrangeAction else XccxInk)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { dispatch(AppIntent.RequestPostReport) }, content = ComposableSingletonsPublicDetailScreens.reportText)
        }
    }
}

/**
 * Adds the comment section as list items: a header with sort chips, one item per top-level
 * comment, and a load-more button. The sort is stored as the strings hot and latest, so any other
 * value leaves both chips unselected.
 */
private fun LazyListScope.postComments(post: PublicPost, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    item {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("评论 ${post.commentCount}", color = XccxInk, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            FilterChip(selected = state.postCommentSort == "hot", onClick = { dispatch(AppIntent.SetPostCommentSort("hot")) }, label = ComposableSingletonsPublicDetailScreens.hotSortLabel)
            Spacer(Modifier.padding(4.dp))
            FilterChip(selected = state.postCommentSort == "latest", onClick = { dispatch(AppIntent.SetPostCommentSort("latest")) }, label = ComposableSingletonsPublicDetailScreens.latestSortLabel)
        }
    }
    // Comments are keyed by commentId, and LazyColumn requires unique keys, so a repeated ID in
    // the list would throw.
    when (val comments = state.comments) {
        is LoadState.Content -> comments.value.forEach { comment ->
            item(key = comment.commentId) { PostCommentThread(comment, state, dispatch) }
        }
        LoadState.Empty -> item { Text("还没有评论，来说两句吧", color = XccxMuted, modifier = Modifier.padding(16.dp)) }
        is LoadState.Error -> item { Text(comments.message, color = XccxMuted, modifier = Modifier.padding(16.dp)) }
        LoadState.Idle, LoadState.Loading -> item(content = ComposableSingletonsPublicDetailScreens.commentsLoadingItem)
    }
    // The load-more button depends only on commentsHasMore, so it can show even while the comments
    // are in an error state.
    if (state.commentsHasMore) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                TextButton(onClick = { dispatch(AppIntent.LoadMorePostComments) }, content = ComposableSingletonsPublicDetailScreens.loadMoreCommentsText)
            }
        }
    }
}

/**
 * Liked is looked up in likedCommentIds rather than carried on the comment. Replies are indented
 * 48dp instead of 16dp and name whom they answer. Only top-level rows offer a reply button, so a
 * reply target is always a top-level comment.
 */
@Composable
private fun PostCommentRow(comment: PublicComment, state: AppUiState, dispatch: (AppIntent) -> Unit, reply: Boolean) {
    val liked = comment.commentId in state.likedCommentIds
    Column(Modifier.fillMaxWidth().testTag("comment-${comment.commentId}").padding(start = if (reply) 48.dp else 16.dp, end = 16.dp, top = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(comment.authorName, color = XccxInk, style = MaterialTheme.typography.labelLarge)
            comment.replyToAuthorName?.takeIf { reply }?.let { Text(" 回复 $it", color = XccxMuted, style = MaterialTheme.typography.labelLarge) }
            Spacer(Modifier.weight(1f))
            Text(formatCommentPublishedAt(comment.publishedAt), color = XccxMuted, style = MaterialTheme.typography.labelSmall)
        }
        Text(comment.content, color = XccxInk, style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { dispatch(AppIntent.ToggleCommentLike(comment.commentId)) }) {
                Text(if (liked) "已赞 ${comment.likeCount}" else "赞 ${comment.likeCount}", color = if (liked) XccxOrangeAction else XccxMuted)
            }
            if (!reply) TextButton(onClick = { dispatch(AppIntent.StartCommentReply(comment.commentId)) }) { Text("回复", color = XccxMuted) }
        }
    }
}

// Replies stay folded until asked for: the first 3 come, then 10 more each time.
@Composable
private fun PostCommentThread(comment: PublicComment, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    PostCommentRow(comment, state, dispatch, reply = false)
    // With zero replies no thread controls appear at all, not even a collapse button.
    if (comment.replyCount == 0L) return
    val thread = state.commentReplies[comment.commentId]
    val replyAction: @Composable (String, AppIntent) -> Unit = { label, intent ->
        TextButton(onClick = { dispatch(intent) }, modifier = Modifier.padding(start = 40.dp)) { Text(label, color = XccxOrangeAction) }
    }
    // A thread that was never fetched (null) and one that was collapsed look the same: a single
    // button with the count. For example, replyCount 5 shows 展开5条回复.
    if (thread == null || !thread.isExpanded) {
        replyAction("展开${comment.replyCount}条回复", AppIntent.ExpandCommentReplies(comment.commentId))
        return
    }
    // When expanded, the fetched replies come first, then any load error, then the buttons.
    // Collapse is always offered, while load-more appears only when hasMore is true.
    thread.items.forEach { PostCommentRow(it, state, dispatch, reply = true) }
    thread.errorMessage?.let { Text(it, color = XccxMuted, modifier = Modifier.padding(start = 48.dp)) }
    Row {
        if (thread.hasMore) replyAction("展开更多回复", AppIntent.LoadMoreCommentReplies(comment.commentId))
        replyAction("收起", AppIntent.CollapseCommentReplies(comment.commentId))
    }
}

/**
 * The draft lives in state, and each keystroke is sent as an UpdatePostComment intent.
 */
@Composable
private fun PostCommentInput(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    Column(Modifier.fillMaxWidth().background(XccxSurface).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // The reply target is looked up only among loaded top-level comments, which matches where
        // reply buttons appear. If the ID is not found, or comments are not loaded, no banner
        // shows and the placeholder falls back to the plain prompt.
        val target = state.commentReplyTargetId?.let { id -> (state.comments as? LoadState.Content)?.value?.firstOrNull { it.commentId == id } }
        if (target != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("回复 ${target.authorName}", color = XccxMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                // Dispatching a null target leaves reply mode.
                IconButton(onClick = { dispatch(AppIntent.StartCommentReply(null)) }, content = ComposableSingletonsPublicDetailScreens.cancelReplyIcon)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = state.postCommentDraft,
                onValueChange = { dispatch(AppIntent.UpdatePostComment(it)) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(if (target != null) "写下你的回复" else "说点什么…") },
                maxLines = 3,
            )
            // Disabled while a submission is in flight, so repeated taps cannot send the same
            // comment again.
            Button(onClick = { dispatch(AppIntent.SubmitPostComment) }, enabled = !state.isSubmittingPostComment, modifier = Modifier.padding(start = 8.dp)) {
                Text("发送")
            }
        }
    }
}

/**
 * The selected reason is compared by code, so the code is what goes into state and the label is
 * only displayed. Both the dismiss request and the cancel button send the same DismissPostReport
 * intent.
 */
@Composable
private fun PostReportDialog(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    AlertDialog(
        onDismissRequest = { dispatch(AppIntent.DismissPostReport) },
        title = { Text("举报帖子") },
        text = {
            Column {
                // The whole row and the radio button dispatch the same code, so tapping the label
                // also selects it.
                postReportReasons.forEach { (code, label) ->
                    Row(Modifier.fillMaxWidth().clickable { dispatch(AppIntent.SelectPostReportReason(code)) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = state.postReportReason == code, onClick = { dispatch(AppIntent.SelectPostReportReason(code)) })
                        Text(label)
                    }
                }
                OutlinedTextField(
                    value = state.postReportDescription,
                    onValueChange = { dispatch(AppIntent.UpdatePostReportDescription(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ComposableSingletonsPublicDetailScreens.reportDescriptionPlaceholder,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { dispatch(AppIntent.SubmitPostReport) }, enabled = !state.isSubmittingPostReport) { Text("提交举报") }
        },
        dismissButton = {
            TextButton(onClick = { dispatch(AppIntent.DismissPostReport) }, content = ComposableSingletonsPublicDetailScreens.cancelText)
        },
    )
}
