/*
 * Runs the community screens from the shared view-model state: the post feed by category, post
 * search with a history kept on the device, a post's detail with comments and reply threads,
 * likes, favourites, follows, reports and a user's public profile. Most actions follow the same
 * pattern. They set a loading or submitting flag at once, start a request in scope, and write the
 * result back through mutableState.update. Likes, favourites and follows change the screen before
 * the request and undo that change if the request fails. Comment, like, favourite and report
 * actions read the post id from selectedPost, so they do nothing until refreshPostDetail has
 * loaded a post.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import com.syteno.xinchengchexuan.model.AppFollowPayload
import com.syteno.xinchengchexuan.model.CreatePostCommentPayload
import com.syteno.xinchengchexuan.model.CreateReportPayload
import com.syteno.xinchengchexuan.model.PublicComment
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The signed-in session for an action that needs one; a guest is sent to log in first.
 */
internal fun XccxAppViewModel.communitySession(): StoredAppSession? =
    currentSession ?: null.also { navigate(AppRoute.Login) }

// "all" is the feed without a category; the others are post types.
internal fun XccxAppViewModel.refreshPosts() {
    // The category is captured before the request so the reply can be compared with the category
    // chosen when it arrives.
    val type = mutableState.value.communityType
    // Clearing the cursor, hasMore and the load-more flag makes loadMoreCommunity return early
    // until this first page supplies a new cursor.
    mutableState.update { it.copy(posts = LoadState.Loading, postsNextCursor = null, postsHasMore = false, isLoadingMorePosts = false) }
    scope.launch {
        // A null cursor asks for the first page, and "all" becomes a null type.
        val result = repository.getPosts(null, type.takeUnless { it == "all" })
        // A category chosen while this page was on its way makes it stale.
        if (mutableState.value.communityType != type) return@launch
        // hasMore is true only for a Success whose page says so; a failure leaves no cursor and
        // hasMore false.
        mutableState.update {
            it.copy(
                posts = result.toListLoadState(),
                postsNextCursor = (result as? RepositoryResult.Success)?.data?.nextCursor,
                postsHasMore = (result as? RepositoryResult.Success)?.data?.hasMore == true,
            )
        }
    }
}

internal fun XccxAppViewModel.selectCommunityType(type: String) {
    // Picking the category already shown does nothing unless its last load failed, so tapping it
    // again acts as a retry.
    if (mutableState.value.communityType == type && mutableState.value.posts !is LoadState.Error) return
    mutableState.update { it.copy(communityType = type) }
    refreshPosts()
}

internal fun XccxAppViewModel.loadMoreCommunity() {
    // The state is read once; its communityType is the key the reply is checked against.
    val state = mutableState.value
    val cursor = state.postsNextCursor
    // Loads one more page only when the server said there is one, none is already loading, and a
    // cursor exists.
    if (!state.postsHasMore || state.isLoadingMorePosts || cursor == null) return
    // The flag is set before launching so a second call made meanwhile returns at the guard above.
    mutableState.update { it.copy(isLoadingMorePosts = true) }
    scope.launch {
        val result = repository.getPosts(cursor, state.communityType.takeUnless { it == "all" })
        if (mutableState.value.communityType != state.communityType) return@launch
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    posts = LoadState.Content(it.posts.items() + result.data.items),
                    postsNextCursor = result.data.nextCursor,
                    postsHasMore = result.data.hasMore,
                    isLoadingMorePosts = false,
                )
                is RepositoryResult.Failure -> it.copy(isLoadingMorePosts = false)
            }
        }
        // A failed page keeps the list already shown and only shows a notice.
        if (result is RepositoryResult.Failure) showNotice(result.message)
    }
}

/**
 * The items of a Content state, or an empty list for any other state.
 */
private fun <T> LoadState<List<T>>.items(): List<T> = (this as? LoadState.Content)?.value.orEmpty()

// Search history is kept on the device, newest first and without repeats.
internal fun XccxAppViewModel.loadPostSearchHistory() {
    // History is stored as a JSON string array. A missing entry or text that fails to decode gives
    // an empty history instead of an error.
    val history = runtimeInfo.readPostSearchHistory()
        ?.let { runCatching { XccxJson.instance.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() }
        .orEmpty()
    // The cap is applied again on read, so only the first maxPostSearchHistoryCount stored entries
    // are shown.
    mutableState.update { it.copy(postSearchHistory = history.take(maxPostSearchHistoryCount)) }
}

/**
 * The device copy is written before the state, so both hold the same list.
 */
private fun XccxAppViewModel.savePostSearchHistory(history: List<String>) {
    runtimeInfo.writePostSearchHistory(XccxJson.instance.encodeToString(ListSerializer(String.serializer()), history))
    mutableState.update { it.copy(postSearchHistory = history) }
}

internal fun XccxAppViewModel.updatePostSearch(value: String) {
    mutableState.update {
        // A blank query puts the results back to Idle; any other edit keeps the old results until
        // a search is submitted.
        it.copy(postSearchQuery = value, postSearchResults = if (value.isBlank()) LoadState.Idle else it.postSearchResults)
    }
}

internal fun XccxAppViewModel.submitPostSearch() {
    val query = mutableState.value.postSearchQuery.trim()
    if (query.isEmpty()) return
    // The query moves to the front and any earlier copy is removed before the cap, so history [a,
    // b, c] with query b becomes [b, a, c].
    savePostSearchHistory((listOf(query) + mutableState.value.postSearchHistory.filter { it != query }).take(maxPostSearchHistoryCount))
    // Resetting the paging fields stops loadMorePostSearch from running until the new first page
    // arrives.
    mutableState.update { it.copy(postSearchResults = LoadState.Loading, postSearchNextCursor = null, postSearchHasMore = false) }
    scope.launch {
        val result = repository.searchPosts(query)
        // If the trimmed query was edited while the request ran, the reply is dropped.
        if (mutableState.value.postSearchQuery.trim() != query) return@launch
        mutableState.update {
            it.copy(
                postSearchResults = result.toListLoadState(),
                postSearchNextCursor = (result as? RepositoryResult.Success)?.data?.nextCursor,
                postSearchHasMore = (result as? RepositoryResult.Success)?.data?.hasMore == true,
            )
        }
    }
}

/**
 * Clearing writes an empty array to the device as well as emptying the shown list.
 */
internal fun XccxAppViewModel.clearPostSearchHistory() = savePostSearchHistory(emptyList())

internal fun XccxAppViewModel.loadMorePostSearch() {
    val state = mutableState.value
    val cursor = state.postSearchNextCursor
    if (!state.postSearchHasMore || state.isLoadingMorePostSearch || cursor == null) return
    // The query is taken from the current search box, and the next page comes from the stored
    // cursor.
    val query = state.postSearchQuery.trim()
    mutableState.update { it.copy(isLoadingMorePostSearch = true) }
    scope.launch {
        val result = repository.searchPosts(query, cursor)
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    postSearchResults = LoadState.Content(it.postSearchResults.items() + result.data.items),
                    postSearchNextCursor = result.data.nextCursor,
                    postSearchHasMore = result.data.hasMore,
                    isLoadingMorePostSearch = false,
                )
                is RepositoryResult.Failure -> it.copy(isLoadingMorePostSearch = false)
            }
        }
        // On failure the results already shown stay; only a notice appears.
        if (result is RepositoryResult.Failure) showNotice(result.message)
    }
}

/**
 * Loads the post, the viewer's likes, favourite and follow (signed in only) and the first page of
 * comments in the chosen order. Reply threads and a half-written reply target start over.
 */
internal fun XccxAppViewModel.refreshPostDetail(postId: String) {
    // The session is read once, and it decides whether the viewer's interaction state is
    // requested.
    val session = currentSession
    // The flags are reset to false before loading, so the previous post's like, favourite or
    // follow does not show; a guest's interaction stays Idle.
    mutableState.update {
        it.copy(
            selectedPost = LoadState.Loading,
            postInteraction = if (session == null) LoadState.Idle else LoadState.Loading,
            isPostLiked = false,
            isPostFavorite = false,
            isFollowingPostAuthor = false,
            commentReplies = emptyMap(),
            commentReplyTargetId = null,
        )
    }
    scope.launch {
        val result = repository.getPost(postId)
        mutableState.update { it.copy(selectedPost = result.toLoadState()) }
        // Comments load only when the post itself loaded.
        if (result is RepositoryResult.Success) loadPostComments(postId)
        // Guests, and posts that failed to load, stop here without an interaction request.
        if (session == null || result !is RepositoryResult.Success) return@launch
        val interaction = repository.getPostInteractionState(session.accessToken, postId)
        mutableState.update {
            // When the interaction request fails, each flag keeps its current value instead of
            // being reset again.
            val flags = (interaction as? RepositoryResult.Success)?.data
            it.copy(
                postInteraction = interaction.toLoadState(),
                isPostLiked = flags?.isLiked ?: it.isPostLiked,
                isPostFavorite = flags?.isFavorite ?: it.isPostFavorite,
                isFollowingPostAuthor = flags?.isFollowingAuthor ?: it.isFollowingPostAuthor,
            )
        }
    }
}

/**
 * Null while the post is loading or has failed; comment paging and favouriting return early in
 * that case.
 */
private fun XccxAppViewModel.selectedPostId(): String? =
    (mutableState.value.selectedPost as? LoadState.Content)?.value?.postId

private fun XccxAppViewModel.loadPostComments(postId: String) {
    // The sort is captured so a reply for a sort the user has since changed can be dropped.
    val sort = mutableState.value.postCommentSort
    mutableState.update { it.copy(comments = LoadState.Loading, commentsNextCursor = null, commentsHasMore = false) }
    scope.launch {
        // An empty cursor asks for the first page, and a guest sends an empty token.
        val result = repository.getComments(postId, "", initialPostCommentPageSize, currentSession?.accessToken.orEmpty(), sort)
        if (mutableState.value.postCommentSort != sort) return@launch
        mutableState.update {
            val page = (result as? RepositoryResult.Success)?.data
            // Liked ids from this page are added to the set, not swapped for it, so ids marked
            // liked earlier stay.
            it.copy(
                comments = result.toListLoadState(),
                commentsNextCursor = page?.nextCursor,
                commentsHasMore = page?.hasMore == true,
                likedCommentIds = it.likedCommentIds + page?.items.orEmpty().likedIds(),
            )
        }
    }
}

/**
 * The ids of the comments the server marks as liked by the viewer.
 */
private fun List<PublicComment>.likedIds() = filter { it.isLiked }.map { it.commentId }.toSet()

internal fun XccxAppViewModel.setPostCommentSort(sort: String) {
    if (mutableState.value.postCommentSort == sort) return
    // Reply threads are dropped with the old order; with no post loaded, only the sort changes.
    mutableState.update { it.copy(postCommentSort = sort, commentReplies = emptyMap()) }
    selectedPostId()?.let(::loadPostComments)
}

internal fun XccxAppViewModel.loadMorePostComments() {
    val state = mutableState.value
    val postId = selectedPostId() ?: return
    val cursor = state.commentsNextCursor
    // Same guard as the first page: no load without hasMore, while one is running, or without a
    // cursor.
    if (!state.commentsHasMore || state.isLoadingMoreComments || cursor == null) return
    mutableState.update { it.copy(isLoadingMoreComments = true) }
    scope.launch {
        // The next page uses the sort captured when this call started and the same page size as
        // the first page.
        val result = repository.getComments(postId, cursor, initialPostCommentPageSize, currentSession?.accessToken.orEmpty(), state.postCommentSort)
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    comments = LoadState.Content(it.comments.items() + result.data.items),
                    commentsNextCursor = result.data.nextCursor,
                    commentsHasMore = result.data.hasMore,
                    isLoadingMoreComments = false,
                    likedCommentIds = it.likedCommentIds + result.data.items.likedIds(),
                )
                is RepositoryResult.Failure -> it.copy(isLoadingMoreComments = false)
            }
        }
        // A failed page keeps the loaded comments and shows a notice.
        if (result is RepositoryResult.Failure) showNotice(result.message)
    }
}

internal fun XccxAppViewModel.startCommentReply(commentId: String?) {
    // Clearing the target with null needs no session. Choosing a comment as a guest sends the user
    // to log in and leaves the target unchanged.
    if (commentId != null && communitySession() == null) return
    mutableState.update { it.copy(commentReplyTargetId = commentId) }
}

/**
 * A blank comment is not sent. A reply reloads its thread so it shows under its comment; a new
 * comment reloads the list and the post's comment count.
 */
internal fun XccxAppViewModel.submitPostComment() {
    val state = mutableState.value
    // Only a loaded post can be commented on.
    val post = (state.selectedPost as? LoadState.Content)?.value ?: return
    val content = state.postCommentDraft.trim()
    // A draft that is blank after trimming, or a submit already running, returns without a
    // request.
    if (content.isEmpty() || state.isSubmittingPostComment) return
    val session = communitySession() ?: return
    // The reply target is read now, so changing it during the request does not move where the
    // reply is counted.
    val parentId = state.commentReplyTargetId
    // This flag blocks a second submit until the request ends.
    mutableState.update { it.copy(isSubmittingPostComment = true) }
    scope.launch {
        val result = repository.createPostComment(session.accessToken, post.postId, CreatePostCommentPayload(content, parentId))
        // The flag is cleared on both outcomes; after a failure the draft is kept for another try.
        mutableState.update { it.copy(isSubmittingPostComment = false) }
        when (result) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                mutableState.update {
                    // The post's comment count rises by one for replies too, and a reply also adds
                    // one to its parent's replyCount.
                    it.copy(
                        postCommentDraft = "",
                        commentReplyTargetId = null,
                        selectedPost = LoadState.Content(post.copy(commentCount = post.commentCount + 1)),
                        comments = if (parentId == null) it.comments else it.comments.mapItems { comment ->
                            if (comment.commentId == parentId) comment.copy(replyCount = comment.replyCount + 1) else comment
                        },
                    )
                }
                // A top-level comment reloads the first page in the current sort; a reply reloads
                // its thread from the start, which also expands it.
                if (parentId == null) loadPostComments(post.postId) else loadCommentReplies(parentId, reset = true)
                showNotice(if (parentId == null) "评论已发布" else "回复已发布")
            }
        }
    }
}

/**
 * Maps over the items of a Content state; any other state is returned unchanged.
 */
private fun LoadState<List<PublicComment>>.mapItems(transform: (PublicComment) -> PublicComment): LoadState<List<PublicComment>> =
    if (this is LoadState.Content) LoadState.Content(value.map(transform)) else this

// The first look at a thread shows 3 replies; each further page brings 10.
internal fun XccxAppViewModel.expandCommentReplies(commentId: String) {
    val thread = mutableState.value.commentReplies[commentId]
    // A thread that already has replies is only expanded again, with no request; a missing or
    // empty thread loads its first page.
    if (thread != null && thread.items.isNotEmpty()) {
        updateReplies(commentId) { it.copy(isExpanded = true) }
    } else {
        loadCommentReplies(commentId, reset = true)
    }
}

internal fun XccxAppViewModel.loadCommentReplies(commentId: String, reset: Boolean) {
    // A comment with no thread yet starts from a default CommentRepliesState.
    val thread = mutableState.value.commentReplies[commentId] ?: CommentRepliesState()
    // A load already running blocks every call. A reset runs even when hasMore is false; a further
    // page needs hasMore.
    if (thread.isLoading || !reset && !thread.hasMore) return
    val cursor = if (reset) null else thread.nextCursor
    val limit = if (reset) initialCommentReplyPageSize else additionalCommentReplyPageSize
    // The thread is expanded and marked loading before the request, and any earlier error is
    // cleared.
    updateReplies(commentId) { it.copy(isExpanded = true, isLoading = true, errorMessage = null) }
    scope.launch {
        val result = repository.getCommentReplies(commentId, cursor, limit, currentSession?.accessToken)
        when (result) {
            is RepositoryResult.Success -> {
                updateReplies(commentId) {
                    it.copy(
                        items = (if (reset) emptyList() else it.items) + result.data.items,
                        nextCursor = result.data.nextCursor,
                        hasMore = result.data.hasMore,
                        isLoading = false,
                    )
                }
                // Liked ids from the replies are added to the shared set used by
                // toggleCommentLike.
                mutableState.update { it.copy(likedCommentIds = it.likedCommentIds + result.data.items.likedIds()) }
            }
            is RepositoryResult.Failure -> updateReplies(commentId) { it.copy(isLoading = false, errorMessage = result.message) }
        }
    }
}

/**
 * Collapsing keeps the loaded replies, so expanding again shows them without a request.
 */
internal fun XccxAppViewModel.collapseCommentReplies(commentId: String) =
    updateReplies(commentId) { it.copy(isExpanded = false) }

private fun XccxAppViewModel.updateReplies(commentId: String, transform: (CommentRepliesState) -> CommentRepliesState) {
    // The thread is read inside the same update that writes it, so the transform works on the
    // latest state.
    mutableState.update {
        it.copy(commentReplies = it.commentReplies + (commentId to transform(it.commentReplies[commentId] ?: CommentRepliesState())))
    }
}

/**
 * Likes show at once; a failed call puts the like and its count back.
 */
internal fun XccxAppViewModel.toggleCommentLike(commentId: String) {
    val session = communitySession() ?: return
    // The direction comes from the liked-id set, not from a comment's isLiked flag.
    val active = commentId !in mutableState.value.likedCommentIds
    // Every copy of the comment changes, in the top-level list and in each reply thread, with its
    // count moved by one; for example, 4 likes becomes 5 when liked and returns to 4 if the call
    // fails.
    fun apply(liked: Boolean) = mutableState.update { state ->
        val change: (PublicComment) -> PublicComment = { comment ->
            if (comment.commentId == commentId) comment.copy(isLiked = liked, likeCount = comment.likeCount + if (liked) 1 else -1) else comment
        }
        state.copy(
            likedCommentIds = if (liked) state.likedCommentIds + commentId else state.likedCommentIds - commentId,
            comments = state.comments.mapItems(change),
            commentReplies = state.commentReplies.mapValues { (_, thread) -> thread.copy(items = thread.items.map(change)) },
        )
    }
    // The like shows before the server answers.
    apply(active)
    scope.launch {
        val result = repository.setCommentLike(session.accessToken, commentId, active)
        if (result is RepositoryResult.Failure) {
            // On failure the opposite call to apply restores both the id set and the counts.
            apply(!active)
            showNotice(result.message)
        }
    }
}

internal fun XccxAppViewModel.togglePostLike() {
    val post = (mutableState.value.selectedPost as? LoadState.Content)?.value ?: return
    val session = communitySession() ?: return
    // The direction comes from isPostLiked, which refreshPostDetail filled in.
    val active = !mutableState.value.isPostLiked
    fun apply(liked: Boolean) = mutableState.update { state ->
        val shown = (state.selectedPost as? LoadState.Content)?.value?.takeIf { it.postId == post.postId } ?: return@update state
        state.copy(isPostLiked = liked, selectedPost = LoadState.Content(shown.copy(likeCount = shown.likeCount + if (liked) 1 else -1)))
    }
    apply(active)
    scope.launch {
        val result = repository.setPostLike(session.accessToken, post.postId, active)
        if (result is RepositoryResult.Failure) {
            apply(!active)
            showNotice(result.message)
        }
    }
}

/**
 * Serves the post page and the favourites list alike: the favourites list keeps its own override
 * per post, the open post its flag and count.
 */
internal fun XccxAppViewModel.setPostFavorite(postId: String, active: Boolean) {
    val session = communitySession() ?: return
    fun apply(favorite: Boolean) = mutableState.update { state ->
        val shown = (state.selectedPost as? LoadState.Content)?.value?.takeIf { it.postId == postId }
        state.copy(
            favoritePostOverrides = state.favoritePostOverrides + (postId to favorite),
            isPostFavorite = if (shown != null) favorite else state.isPostFavorite,
            selectedPost = if (shown != null && state.isPostFavorite != favorite) {
                LoadState.Content(shown.copy(favoriteCount = shown.favoriteCount + if (favorite) 1 else -1))
            } else {
                state.selectedPost
            },
        )
    }
    // The favourite shows before the server answers.
    apply(active)
    scope.launch {
        val result = repository.setPostFavorite(session.accessToken, postId, active)
        if (result is RepositoryResult.Failure) {
            // On failure the override, flag and count are set back.
            apply(!active)
            showNotice(result.message)
        } else if (!active) {
            // Un-favouriting from the favourites list removes the row once the server agrees.
            mutableState.update {
                // The row is matched by objectId; a favourites list that is not loaded is left as
                // it is.
                val remaining = (it.favoritePosts as? LoadState.Content)?.value?.filter { item -> item.objectId != postId }
                // Removing the last row turns the list into Empty.
                it.copy(favoritePosts = remaining?.let { items -> if (items.isEmpty()) LoadState.Empty else LoadState.Content(items) } ?: it.favoritePosts)
            }
        }
    }
}

internal fun XccxAppViewModel.togglePostFavorite() {
    val postId = selectedPostId() ?: return
    // Flips the open post's favourite relative to its current flag.
    setPostFavorite(postId, !mutableState.value.isPostFavorite)
}

// A merchant's posts are followed as the shop; everyone else as a user.
internal fun XccxAppViewModel.followPostAuthor() {
    val post = (mutableState.value.selectedPost as? LoadState.Content)?.value ?: return
    // Only the role "merchant" is followed as a shop; every other role is followed as a user.
    val targetType = if (post.author.role == "merchant") "merchant" else "user"
    toggleFollow(targetType, post.author.authorId, !mutableState.value.isFollowingPostAuthor)
}

/**
 * Sets following to [active] and mirrors it at once on the open post, user profile and storefront;
 * a refusal takes it back.
 */
internal fun XccxAppViewModel.toggleFollow(targetType: String, targetId: String, active: Boolean) {
    val session = communitySession() ?: return
    fun apply(following: Boolean) = mutableState.update { state ->
        val post = (state.selectedPost as? LoadState.Content)?.value
        val postAuthorType = if (post?.author?.role == "merchant") "merchant" else "user"
        val profile = (state.userProfile as? LoadState.Content)?.value
        val shop = (state.merchantProfile as? LoadState.Content)?.value
        state.copy(
            merchantProfile = if (targetType == "merchant" && shop?.merchantId == targetId && shop.isFollowing != following) {
                LoadState.Content(shop.copy(isFollowing = following, followerCount = shop.followerCount + if (following) 1 else -1))
            } else {
                state.merchantProfile
            },
            isFollowingPostAuthor = if (post?.author?.authorId == targetId && postAuthorType == targetType) following else state.isFollowingPostAuthor,
            userProfile = if (targetType == "user" && profile?.userId == targetId && profile.isFollowing != following) {
                LoadState.Content(profile.copy(isFollowing = following, followerCount = profile.followerCount + if (following) 1 else -1))
            } else {
                state.userProfile
            },
        )
    }
    // The follow shows before the server answers.
    apply(active)
    scope.launch {
        val result = repository.setFollow(session.accessToken, AppFollowPayload(targetType, targetId), active)
        if (result is RepositoryResult.Failure) {
            // On failure the opposite call to apply undoes each change made above.
            apply(!active)
            showNotice(result.message)
        } else {
            showNotice(if (active) "已关注" else "已取消关注")
            // Unfollowing from the following list drops the row once the server agrees.
            if (!active) mutableState.update {
                val remaining = (it.follows as? LoadState.Content)?.value?.filterNot { item -> item.targetType == targetType && item.targetId == targetId }
                // The offset goes down by one, but not below zero, so the next page of the list
                // accounts for the removed row.
                it.copy(
                    follows = remaining?.let { items -> if (items.isEmpty()) LoadState.Empty else LoadState.Content(items) } ?: it.follows,
                    followsOffset = (it.followsOffset - 1).coerceAtLeast(0),
                )
            }
        }
    }
}

internal fun XccxAppViewModel.requestPostReport() {
    // A guest is sent to log in; otherwise the dialog opens with an empty reason and description.
    communitySession() ?: return
    mutableState.update { it.copy(showPostReportDialog = true, postReportReason = "", postReportDescription = "") }
}

internal fun XccxAppViewModel.submitPostReport() {
    val state = mutableState.value
    // A report needs the open post's id.
    val postId = selectedPostId() ?: return
    if (state.isSubmittingPostReport) return
    // Without a reason, only a notice is shown and no request is made.
    if (state.postReportReason.isBlank()) {
        showNotice("请选择举报原因")
        return
    }
    // The session is checked only after the reason, so a guest with no reason sees the reason
    // notice first.
    val session = communitySession() ?: return
    mutableState.update { it.copy(isSubmittingPostReport = true) }
    scope.launch {
        // The payload uses the values read at submit time; a description that is blank after
        // trimming is sent as null.
        val payload = CreateReportPayload("post", postId, state.postReportReason, state.postReportDescription.trim().ifEmpty { null })
        val result = repository.createReport(session.accessToken, payload)
        mutableState.update {
            // The dialog stays open only after a failure, and only if it is still open; a success
            // closes it.
            it.copy(isSubmittingPostReport = false, showPostReportDialog = it.showPostReportDialog && result is RepositoryResult.Failure)
        }
        showNotice(if (result is RepositoryResult.Failure) result.message else "举报已提交，我们会尽快核实")
    }
}

internal fun XccxAppViewModel.refreshPublicProfile(userId: String) {
    // The paging fields are set only once the user has loaded.
    mutableState.update { it.copy(userProfile = LoadState.Loading, isLoadingMoreUserProfilePosts = false) }
    scope.launch {
        val result = repository.getUser(userId)
        mutableState.update {
            // The first page of posts comes inside the user reply, and its cursor and hasMore
            // start the paging.
            val posts = (result as? RepositoryResult.Success)?.data?.posts
            it.copy(userProfile = result.toLoadState(), userProfilePostsNextCursor = posts?.nextCursor, userProfilePostsHasMore = posts?.hasMore == true)
        }
    }
}

internal fun XccxAppViewModel.loadMoreUserProfilePosts() {
    val state = mutableState.value
    // More posts load only for a profile already shown.
    val profile = (state.userProfile as? LoadState.Content)?.value ?: return
    val cursor = state.userProfilePostsNextCursor
    if (!state.userProfilePostsHasMore || state.isLoadingMoreUserProfilePosts || cursor == null) return
    mutableState.update { it.copy(isLoadingMoreUserProfilePosts = true) }
    scope.launch {
        // The same user request, with a cursor, returns the next page of posts.
        val result = repository.getUser(profile.userId, cursor)
        mutableState.update {
            // The page is appended only if the same user is still shown; otherwise only the
            // loading flag is cleared.
            val shown = (it.userProfile as? LoadState.Content)?.value?.takeIf { shown -> shown.userId == profile.userId }
            val page = (result as? RepositoryResult.Success)?.data?.posts
            if (shown == null || page == null) return@update it.copy(isLoadingMoreUserProfilePosts = false)
            it.copy(
                userProfile = LoadState.Content(shown.copy(posts = page.copy(items = shown.posts.items + page.items))),
                userProfilePostsNextCursor = page.nextCursor,
                userProfilePostsHasMore = page.hasMore,
                isLoadingMoreUserProfilePosts = false,
            )
        }
        // A failed page keeps the posts already shown and shows a notice.
        if (result is RepositoryResult.Failure) showNotice(result.message)
    }
}
