/*
 * Handles the profile screens. Most calls that need an account go through withAccount, which sends
 * a guest to Login and otherwise runs the request in a scope coroutine that writes its answer into
 * mutableState. The paged lists (favourites, follows, my posts, feedback and reports) share one
 * pattern: offset 0 resets to Loading, a later offset sets an isLoadingMore flag, and each answer
 * appends its items and records hasMore. Navigation calls openProfileRoute and openProfileTab so
 * each screen loads when it opens. refreshAccountProfile rebuilds both the Me tab's profile and
 * the editor from the current-user answer.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppFollowPayload
import com.syteno.xinchengchexuan.model.CreateFeedbackPayload
import com.syteno.xinchengchexuan.model.MarkNotificationsReadPayload
import com.syteno.xinchengchexuan.model.MyPostSummary
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Handlers of the profile area: the Me tab, profile editing and avatar, salesperson binding,
// favourites, following, my posts, feedback and system notifications.

private const val signInRequiredMessage = "请先登录"

/** Runs [block] with the signed-in user's token; a guest is sent to the login screen instead. */
private fun XccxAppViewModel.withAccount(block: suspend (String) -> Unit) {
    // navigate returns Unit, so this both redirects the guest and leaves without running block.
    val token = currentSession?.accessToken ?: return navigate(AppRoute.Login)
    scope.launch { block(token) }
}

/**
 * Reads the signed-in account and its merchant status into the Me tab; the editor is refilled from
 * the same answer unless the user is editing it.
 */
internal fun XccxAppViewModel.refreshAccountProfile() {
    // A guest has no token, so nothing is requested and isRefreshingProfile is not touched.
    val token = currentSession?.accessToken ?: return
    mutableState.update { it.copy(isRefreshingProfile = true) }
    scope.launch {
        // The merchant status and the one most recent post are requested concurrently with the
        // current user. A failure of either only leaves the status or the recent post out.
        val merchantStatus = async { repository.getCurrentMerchantStatus(token) }
        val recentPost = async { repository.getMyPosts(token, limit = 1) }
        when (val result = repository.getCurrentUser(token)) {
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(isRefreshingProfile = false) }
                // The failure is passed to endSessionOnAuthFailure before the message is shown.
                endSessionOnAuthFailure(result)
                showNotice(result.message)
            }
            is RepositoryResult.Success -> {
                val user = result.data
                val status = (merchantStatus.await() as? RepositoryResult.Success)?.data
                val post = ((recentPost.await() as? RepositoryResult.Success)?.data?.items)?.firstOrNull()
                mutableState.update {
                    it.copy(
                        isRefreshingProfile = false,
                        accountProfile = user.toAccountProfile(status, post, it.regionName(user.provinceCode, user.cityCode)),
                        profileEditor = if (it.route == AppRoute.ProfileEdit) it.profileEditor else user.toProfileEditor(it),
                    )
                }
            }
        }
    }
}

/**
 * A matching city code wins over the province. If the city is not in the list the province's name
 * is used, and null is returned when neither matches or regions have not loaded.
 */
private fun AppUiState.regionName(provinceCode: String?, cityCode: String?): String? {
    val regions = regions.contentOrEmpty()
    return (regions.firstOrNull { it.code == cityCode } ?: regions.firstOrNull { it.code == provinceCode })?.name
}

/**
 * The label and the merchant fields follow the merchant status. When that status could not be read
 * the profile shows "用户" and no merchant facts are applied.
 */
private fun CurrentUserProfile.toAccountProfile(
    status: CurrentMerchantStatus?,
    recentPost: MyPostSummary?,
    regionName: String?,
) = AccountProfileState(
    userId = userId,
    nickname = nickname,
    avatarUrl = avatarUrl,
    phoneMask = phoneMask,
    accountLabel = if (status?.merchantId != null) "商家" else "用户",
    regionName = regionName,
    bio = bio,
    publishedPostCount = publishedPostCount.toInt(),
    receivedLikeCount = receivedLikeCount.toInt(),
    followerCount = followerCount.toInt(),
    favoriteListingCount = favoriteListingCount.toInt(),
    favoritePostCount = favoritePostCount.toInt(),
    followingCount = followingCount.toInt(),
    recentPost = recentPost?.let { post ->
        AccountRecentPostState(postTypeLabel(post.postType), post.title, "${post.viewCount} 浏览 · ${post.likeCount} 赞 · ${post.commentCount} 评论")
    },
    salespersonId = salespersonId,
    profileReviewStatus = profileReviewStatus,
    profileReviewReason = profileReviewReason,
    wechatNickname = wechatNickname,
).let { profile -> status?.let(profile::withMerchantStatus) ?: profile }

/** The merchant status's facts on a profile; the role follows the merchant id. */
internal fun AccountProfileState.withMerchantStatus(status: CurrentMerchantStatus) = copy(
    role = if (status.merchantId != null) AccountRole.MERCHANT else AccountRole.USER,
    merchantId = status.merchantId,
    merchantServiceAccessState = status.serviceAccessState,
    merchantMembershipEndsAt = status.membershipEndsAt,
    merchantCanPublishListing = status.canPublishListing,
    merchantCanUseAcquisitionTool = status.canUseAcquisitionTool,
    merchantCanCreatePost = status.canCreatePost,
    merchantToolCodes = status.toolCodes,
    pendingMerchantApplication = status.pendingApplication,
    merchantApplicationHistory = status.applicationHistory,
)

/**
 * Any other type, including an empty one, is labelled "动态".
 */
internal fun postTypeLabel(postType: String): String =
    when (postType) {
        "want_to_buy" -> "求购"
        "personal_sale" -> "个人卖车"
        else -> "动态"
    }

/**
 * Used in both directions: the API value becomes a label for the editor, and a label is mapped
 * back to the API value on save. "未设置" has no entry, so it is sent as a null gender.
 */
private val genderLabels = mapOf("male" to "男", "female" to "女")

/**
 * A gender missing from the map, or null, shows as "未设置".
 */
private fun CurrentUserProfile.toProfileEditor(state: AppUiState) = ProfileEditorState(
    avatarUrl = avatarUrl,
    nickname = nickname,
    gender = genderLabels[gender] ?: "未设置",
    region = state.regionName(provinceCode, cityCode).orEmpty(),
    provinceCode = provinceCode,
    cityCode = cityCode,
    bio = bio,
    version = version,
    reviewStatus = profileReviewStatus,
)

internal fun XccxAppViewModel.updateProfileEditor(value: ProfileEditorState) {
    mutableState.update { it.copy(profileEditor = value) }
}

/**
 * Saves the editor with the version it was read at, so a change made elsewhere in between is
 * refused by the server rather than overwritten.
 */
internal fun XccxAppViewModel.submitProfileEditor() {
    // The editor is read before the coroutine starts, so the save sends what was on screen when
    // the user pressed save.
    val editor = state.value.profileEditor
    withAccount { token ->
        val payload = UpdateCurrentUserProfilePayload(
            nickname = editor.nickname.trim(),
            bio = editor.bio.trim(),
            gender = genderLabels.entries.firstOrNull { it.value == editor.gender }?.key,
            provinceCode = editor.provinceCode,
            cityCode = editor.cityCode,
            avatarUrl = editor.pendingAvatarUrl ?: editor.avatarUrl,
            version = editor.version,
        )
        when (val result = repository.updateCurrentUser(token, payload)) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                val user = result.data
                // The IM account gets the saved name and avatar, so peers see the change.
                TencentImClient.setSelfProfile(user.userId, user.nickname, user.avatarUrl)
                mutableState.update { it.copy(profileEditor = user.toProfileEditor(it)) }
                showNotice("资料已保存")
                // Leaving the edit screen first means refreshAccountProfile also refills the
                // editor from the fresh answer.
                navigateBackImmediately()
                refreshAccountProfile()
            }
        }
    }
}

internal fun XccxAppViewModel.dismissProfileReviewNotice() {
    withAccount { token ->
        when (val result = repository.dismissProfileReviewNotice(token)) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> mutableState.update {
                // Both the editor and the Me tab stop showing the review notice. The reason is
                // cleared only on the profile.
                it.copy(
                    profileEditor = it.profileEditor.copy(reviewStatus = "none"),
                    accountProfile = it.accountProfile?.copy(profileReviewStatus = "none", profileReviewReason = null),
                )
            }
        }
    }
}

internal fun XccxAppViewModel.selectProfileAvatar(camera: Boolean) {
    // The source dialog closes before the picker opens, whether camera or library is chosen.
    mutableState.update { it.copy(showProfileAvatarSourceDialog = false) }
    val callback = object : AvatarImagePickerCallback {
        override fun onPrepared(localPreviewUrl: String) = uploadProfileAvatar(localPreviewUrl)

        override fun onFailure(message: String) = showNotice(message)
    }
    if (camera) avatarImagePicker.requestCamera(callback) else avatarImagePicker.requestPhotoLibrary(callback)
}

/**
 * Shows the picked image at once, uploads it with progress, then saves the uploaded URL as the
 * avatar; a failed upload drops the preview again.
 */
private fun XccxAppViewModel.uploadProfileAvatar(localPreviewUrl: String) {
    // An unreadable image shows a notice and nothing else changes.
    val bytes = avatarImageDataReader.read(localPreviewUrl) ?: return showNotice("图片读取失败，请重新选择")
    // The local image is shown at once with progress 0 while the upload runs.
    mutableState.update { it.copy(profileEditor = it.profileEditor.copy(avatarPreviewUrl = localPreviewUrl, avatarUploadProgress = 0)) }
    withAccount { token ->
        val upload = repository.uploadProfileAvatar(token, AppImageUploadPayload(bytes, "image/jpeg")) { progress ->
            mutableState.update { it.copy(profileEditor = it.profileEditor.copy(avatarUploadProgress = progress)) }
        }
        when (upload) {
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(profileEditor = it.profileEditor.copy(avatarPreviewUrl = null, avatarUploadProgress = null)) }
                showNotice(upload.message)
            }
            is RepositoryResult.Success -> {
                // The URL is kept as pending first, so if the save below fails a later
                // submitProfileEditor still sends it.
                mutableState.update { it.copy(profileEditor = it.profileEditor.copy(pendingAvatarUrl = upload.data, avatarUploadProgress = null)) }
                val editor = state.value.profileEditor
                // The editor's current nickname, bio, gender and region go with the new avatar, so
                // any unsaved edits to them are saved as well.
                val payload = UpdateCurrentUserProfilePayload(
                    nickname = editor.nickname.trim(),
                    bio = editor.bio.trim(),
                    gender = genderLabels.entries.firstOrNull { it.value == editor.gender }?.key,
                    provinceCode = editor.provinceCode,
                    cityCode = editor.cityCode,
                    avatarUrl = upload.data,
                    version = editor.version,
                )
                when (val saved = repository.updateCurrentUser(token, payload)) {
                    is RepositoryResult.Failure -> showNotice(saved.message)
                    is RepositoryResult.Success -> {
                        TencentImClient.setSelfProfile(saved.data.userId, saved.data.nickname, saved.data.avatarUrl)
                        mutableState.update {
                            it.copy(
                                profileEditor = it.profileEditor.copy(avatarUrl = saved.data.avatarUrl, pendingAvatarUrl = null, version = saved.data.version),
                                accountProfile = it.accountProfile?.copy(avatarUrl = saved.data.avatarUrl),
                            )
                        }
                        showNotice("头像已更新")
                    }
                }
            }
        }
    }
}

/** The privacy note is shown before the first scan of a launch; once accepted the camera opens directly. */
internal fun XccxAppViewModel.scanSalespersonQr() {
    // A guest is sent to the login screen and no scanner or privacy note appears.
    if (currentSession == null) return navigate(AppRoute.Login)
    if (!state.value.salespersonQrPrivacyAccepted) {
        mutableState.update { it.copy(showSalespersonQrPrivacyDialog = true) }
        return
    }
    salespersonQrScanner.requestScan(object : SalespersonQrScannerCallback {
        override fun onScanned(content: String) {
            // A valid code only records the salesperson id; confirmSalespersonBinding performs the
            // binding.
            val salespersonId = parseSalespersonShareLink(content) ?: return showNotice("二维码不是有效的业务员二维码")
            mutableState.update { it.copy(pendingSalespersonBindingId = salespersonId) }
        }

        override fun onCanceled() = Unit

        override fun onFailure(message: String) = showNotice(message)
    })
}

internal fun XccxAppViewModel.acceptSalespersonQrPrivacy() {
    mutableState.update { it.copy(salespersonQrPrivacyAccepted = true, showSalespersonQrPrivacyDialog = false) }
    // Calling scan again after acceptance passes the privacy check and opens the scanner.
    scanSalespersonQr()
}

internal fun XccxAppViewModel.confirmSalespersonBinding() {
    // With no scanned id pending there is nothing to confirm.
    val salespersonId = state.value.pendingSalespersonBindingId ?: return
    mutableState.update { it.copy(isBindingSalesperson = true) }
    withAccount { token ->
        val result = repository.bindSalesperson(token, BindSalespersonPayload(salespersonId))
        // The pending id is cleared whatever the result, so a failed bind needs a new scan.
        mutableState.update { it.copy(isBindingSalesperson = false, pendingSalespersonBindingId = null) }
        when (result) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                mutableState.update { it.copy(accountProfile = it.accountProfile?.copy(salespersonId = result.data.salespersonId)) }
                showNotice("已绑定业务员 ${result.data.displayName}")
            }
        }
    }
}

/** Loads the first page of a favourites list when its screen opens. */
internal fun XccxAppViewModel.loadFavorites(objectType: String) {
    // Only "listing" selects the listing favourites; any other type loads favourite posts.
    val listings = objectType == "listing"
    mutableState.update {
        if (listings) it.copy(favoriteListings = LoadState.Loading, favoriteListingsHasMore = false)
        else it.copy(favoritePosts = LoadState.Loading, favoritePostsHasMore = false, favoritePostOverrides = emptyMap())
    }
    withAccount { token ->
        val result = repository.getFavorites(token, limit = favoritePageSize, objectType = objectType)
        // The answer carries no end marker: a full page means there may be more.
        val hasMore = (result as? RepositoryResult.Success)?.data?.size == favoritePageSize
        mutableState.update {
            if (listings) it.copy(favoriteListings = result.toSimpleListLoadState(), favoriteListingsHasMore = hasMore)
            else it.copy(favoritePosts = result.toSimpleListLoadState(), favoritePostsHasMore = hasMore)
        }
    }
}

internal fun XccxAppViewModel.loadMoreFavorites(objectType: String) {
    val listings = objectType == "listing"
    val current = state.value.run { if (listings) favoriteListings else favoritePosts }
    val loaded = (current as? LoadState.Content)?.value ?: return
    // No further page is requested while one is loading or after the last page.
    val busy = state.value.run { if (listings) isLoadingMoreFavoriteListings || !favoriteListingsHasMore else isLoadingMoreFavorites || !favoritePostsHasMore }
    if (busy) return
    mutableState.update { if (listings) it.copy(isLoadingMoreFavoriteListings = true) else it.copy(isLoadingMoreFavorites = true) }
    withAccount { token ->
        val result = repository.getFavorites(token, limit = favoritePageSize, offset = loaded.size, objectType = objectType)
        val page = (result as? RepositoryResult.Success)?.data
        // On failure the page is null: the list stays as it was and hasMore becomes false, so
        // paging stops until the screen reloads.
        if (result is RepositoryResult.Failure) showNotice(result.message)
        mutableState.update {
            val items = LoadState.Content(loaded + page.orEmpty())
            val hasMore = page?.size == favoritePageSize
            if (listings) it.copy(favoriteListings = items, favoriteListingsHasMore = hasMore, isLoadingMoreFavoriteListings = false)
            else it.copy(favoritePosts = items, favoritePostsHasMore = hasMore, isLoadingMoreFavorites = false)
        }
    }
}

/**
 * An offset of 0 starts over and records the target type. A later offset only raises the load-more
 * flag.
 */
internal fun XccxAppViewModel.loadFollows(targetType: String?, offset: Int = 0) {
    mutableState.update {
        if (offset == 0) it.copy(followingTargetType = targetType, follows = LoadState.Loading, followsOffset = 0, followsHasMore = false)
        else it.copy(isLoadingMoreFollows = true)
    }
    withAccount { token ->
        val result = repository.getFollows(token, targetType = targetType, limit = authenticatedListPageSize, offset = offset)
        mutableState.update {
            // The answer is dropped if the user switched to another target type while it loaded.
            if (it.followingTargetType != targetType) return@update it
            when (result) {
                is RepositoryResult.Failure ->
                    if (offset == 0) it.copy(follows = result.toLoadState()) else it.copy(isLoadingMoreFollows = false)
                is RepositoryResult.Success -> {
                    // Offset 0 replaces the list, while a later offset appends to it. For example,
                    // 20 shown plus 20 fetched at offset 20 gives 40 items and followsOffset 40.
                    val items = (it.follows as? LoadState.Content)?.value.orEmpty().takeIf { offset > 0 }.orEmpty() + result.data.items
                    it.copy(
                        follows = if (items.isEmpty()) LoadState.Empty else LoadState.Content(items),
                        followsOffset = offset + result.data.items.size,
                        followsHasMore = result.data.hasMore,
                        isLoadingMoreFollows = false,
                    )
                }
            }
        }
    }
}

internal fun XccxAppViewModel.loadMoreFollows() {
    val current = state.value
    // No request is made after the last page or while one is still loading.
    if (!current.followsHasMore || current.isLoadingMoreFollows) return
    loadFollows(current.followingTargetType, current.followsOffset)
}

internal fun XccxAppViewModel.loadMyPosts(offset: Int = 0) {
    // A blank search box sends no query, so all posts are listed.
    val query = state.value.myPostsQuery.trim().takeIf(String::isNotEmpty)
    mutableState.update {
        if (offset == 0) it.copy(myPosts = LoadState.Loading, myPostsOffset = 0, myPostsHasMore = false) else it.copy(isLoadingMoreMyPosts = true)
    }
    withAccount { token ->
        val result = repository.getMyPosts(token, limit = authenticatedListPageSize, offset = offset, query = query)
        mutableState.update {
            when (result) {
                is RepositoryResult.Failure ->
                    if (offset == 0) it.copy(myPosts = result.toLoadState()) else it.copy(isLoadingMoreMyPosts = false)
                is RepositoryResult.Success -> {
                    // Items are appended the same way as for follows; offset 0 replaces the list.
                    val items = (it.myPosts as? LoadState.Content)?.value.orEmpty().takeIf { offset > 0 }.orEmpty() + result.data.items
                    it.copy(
                        myPosts = RepositoryResult.Success(items, result.requestId).toMyPostsLoadState(),
                        myPostsOffset = offset + result.data.items.size,
                        myPostsHasMore = result.data.hasMore,
                        isLoadingMoreMyPosts = false,
                        // The open post's detail shows the reloaded version once there is one.
                        selectedMyPost = it.selectedMyPost?.let { open -> items.firstOrNull { post -> post.postId == open.postId } ?: open },
                    )
                }
            }
        }
    }
}

internal fun XccxAppViewModel.loadMoreMyPosts() {
    val current = state.value
    if (!current.myPostsHasMore || current.isLoadingMoreMyPosts) return
    loadMyPosts(current.myPostsOffset)
}

internal fun XccxAppViewModel.viewMyPost(post: MyPostSummary) {
    mutableState.update { it.copy(selectedMyPost = post) }
    navigate(AppRoute.MyPostDetail(post.postId))
}

/** Only a post the review rejected can be deleted; the server refuses any other. */
internal fun XccxAppViewModel.deleteMyPost(postId: String) {
    // The post is marked as deleting for the duration of the request.
    mutableState.update { it.copy(deletingMyPostId = postId) }
    withAccount { token ->
        val result = repository.deleteRejectedPost(token, postId)
        mutableState.update { it.copy(deletingMyPostId = null) }
        when (result) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                mutableState.update {
                    // The post is removed from the loaded list without a reload. Removing the last
                    // post shows Empty.
                    val remaining = (it.myPosts as? LoadState.Content)?.value?.filterNot { post -> post.postId == postId }
                    it.copy(
                        myPosts = remaining?.let { items -> if (items.isEmpty()) LoadState.Empty else LoadState.Content(items) } ?: it.myPosts,
                        selectedMyPost = it.selectedMyPost?.takeUnless { post -> post.postId == postId },
                    )
                }
                // If the deleted post's detail is open, the user is taken back out of it.
                if (state.value.route == AppRoute.MyPostDetail(postId)) navigateBackImmediately()
                showNotice("帖子已删除")
            }
        }
    }
}

internal fun XccxAppViewModel.updateFeedbackEditor(value: FeedbackEditorState) {
    mutableState.update { it.copy(feedbackEditor = value) }
}

/** Adds screenshots up to the limit of three and uploads each one, showing its progress. */
internal fun XccxAppViewModel.selectFeedbackImages() {
    // For example, with a limit of 3 and 1 screenshot added, room is 2, so a pick of four keeps
    // only the first two.
    val room = maximumFeedbackImageCount - state.value.feedbackEditor.images.size
    // Returns before the picker opens once the limit is reached.
    if (room <= 0) return showNotice("最多上传 $maximumFeedbackImageCount 张截图")
    avatarImagePicker.requestPhotoLibraryMultiple(object : AvatarImagePickerMultiCallback {
        override fun onPrepared(localPreviewUrls: List<String>) {
            val picked = localPreviewUrls.take(room)
            mutableState.update {
                it.copy(feedbackEditor = it.feedbackEditor.copy(images = it.feedbackEditor.images + picked.map(::FeedbackImageState)))
            }
            picked.forEach(::uploadFeedbackImage)
        }

        override fun onFailure(message: String) = showNotice(message)
    })
}

/**
 * A change that returns null removes the image. The image is found by its local preview URL.
 */
private fun XccxAppViewModel.updateFeedbackImage(localPreviewUrl: String, change: (FeedbackImageState) -> FeedbackImageState?) {
    mutableState.update {
        val images = it.feedbackEditor.images.mapNotNull { image -> if (image.localPreviewUrl == localPreviewUrl) change(image) else image }
        it.copy(feedbackEditor = it.feedbackEditor.copy(images = images))
    }
}

private fun XccxAppViewModel.uploadFeedbackImage(localPreviewUrl: String) {
    val bytes = avatarImageDataReader.read(localPreviewUrl)
    if (bytes == null) {
        // An image that cannot be read is removed again, unlike a post image, which is kept.
        updateFeedbackImage(localPreviewUrl) { null }
        return showNotice("图片读取失败，请重新选择")
    }
    withAccount { token ->
        val result = repository.uploadFeedbackImage(token, AppImageUploadPayload(bytes, "image/jpeg")) { progress ->
            updateFeedbackImage(localPreviewUrl) { it.copy(uploadProgress = progress) }
        }
        when (result) {
            is RepositoryResult.Failure -> {
                // A failed upload removes the screenshot, so every image left has either uploaded
                // or is still uploading.
                updateFeedbackImage(localPreviewUrl) { null }
                showNotice(result.message)
            }
            is RepositoryResult.Success -> updateFeedbackImage(localPreviewUrl) { it.copy(uploadedUrl = result.data, uploadProgress = null) }
        }
    }
}

internal fun XccxAppViewModel.submitFeedback() {
    val editor = state.value.feedbackEditor
    if (editor.isSubmitting) return
    // Since failed images are removed, only screenshots still uploading can block the submit here.
    if (editor.images.any { it.uploadedUrl == null }) return showNotice("截图上传中，请稍候")
    // isSubmitting is checked above, so a second tap does nothing until the request ends.
    mutableState.update { it.copy(feedbackEditor = it.feedbackEditor.copy(isSubmitting = true)) }
    withAccount { token ->
        val payload = CreateFeedbackPayload(editor.type, editor.content.trim(), editor.images.mapNotNull { it.uploadedUrl })
        when (val result = repository.createFeedback(token, payload)) {
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(feedbackEditor = it.feedbackEditor.copy(isSubmitting = false)) }
                showNotice(result.message)
            }
            is RepositoryResult.Success -> {
                // Both the editor and the history go back to their defaults after a successful
                // submit.
                mutableState.update { it.copy(feedbackEditor = FeedbackEditorState(), feedbackHistory = FeedbackHistoryState()) }
                showNotice("反馈已提交，感谢你的建议")
                navigateBackImmediately()
            }
        }
    }
}

/** Loads the first page of both history tabs. */
internal fun XccxAppViewModel.loadMyFeedback() {
    mutableState.update {
        it.copy(feedbackHistory = it.feedbackHistory.copy(feedbacks = LoadState.Loading, reports = LoadState.Loading, isRefreshing = true))
    }
    withAccount { token ->
        val feedbackPage = repository.getMyFeedbacks(token, limit = authenticatedListPageSize)
        val reports = repository.getMyReports(token, limit = authenticatedListPageSize)
        mutableState.update {
            it.copy(
                feedbackHistory = it.feedbackHistory.copy(
                    feedbacks = feedbackPage.toPageLoadState(),
                    feedbackOffset = (feedbackPage as? RepositoryResult.Success)?.data?.items?.size ?: 0,
                    feedbackHasMore = (feedbackPage as? RepositoryResult.Success)?.data?.hasMore == true,
                    reports = reports.toPageLoadState(),
                    reportOffset = (reports as? RepositoryResult.Success)?.data?.items?.size ?: 0,
                    reportHasMore = (reports as? RepositoryResult.Success)?.data?.hasMore == true,
                    isRefreshing = false,
                ),
            )
        }
    }
}

/**
 * A page with no items becomes Empty; a failure keeps its message, retry flag and request id.
 */
private fun <T> RepositoryResult<com.syteno.xinchengchexuan.model.OffsetPage<T>>.toPageLoadState(): LoadState<List<T>> =
    when (this) {
        is RepositoryResult.Success -> if (data.items.isEmpty()) LoadState.Empty else LoadState.Content(data.items)
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

/** One load-more intent serves both tabs: it pages whichever tab is shown. */
internal fun XccxAppViewModel.loadMoreMyFeedback() {
    val history = state.value.feedbackHistory
    val reportTab = history.tab == FeedbackHistoryTab.REPORT
    // Each tab has its own hasMore and loading flags, so paging one tab does not block the other.
    if (reportTab && (!history.reportHasMore || history.isLoadingMoreReports)) return
    if (!reportTab && (!history.feedbackHasMore || history.isLoadingMoreFeedbacks)) return
    mutableState.update {
        it.copy(feedbackHistory = if (reportTab) it.feedbackHistory.copy(isLoadingMoreReports = true) else it.feedbackHistory.copy(isLoadingMoreFeedbacks = true))
    }
    withAccount { token ->
        if (reportTab) {
            // A failed page gives null, so the list is kept, hasMore becomes false and no notice
            // is shown.
            val page = (repository.getMyReports(token, authenticatedListPageSize, history.reportOffset) as? RepositoryResult.Success)?.data
            mutableState.update {
                val h = it.feedbackHistory
                it.copy(feedbackHistory = h.copy(
                    reports = LoadState.Content((h.reports as? LoadState.Content)?.value.orEmpty() + page?.items.orEmpty()),
                    reportOffset = h.reportOffset + page?.items.orEmpty().size,
                    reportHasMore = page?.hasMore == true,
                    isLoadingMoreReports = false,
                ))
            }
        } else {
            val page = (repository.getMyFeedbacks(token, authenticatedListPageSize, history.feedbackOffset) as? RepositoryResult.Success)?.data
            mutableState.update {
                val h = it.feedbackHistory
                it.copy(feedbackHistory = h.copy(
                    feedbacks = LoadState.Content((h.feedbacks as? LoadState.Content)?.value.orEmpty() + page?.items.orEmpty()),
                    feedbackOffset = h.feedbackOffset + page?.items.orEmpty().size,
                    feedbackHasMore = page?.hasMore == true,
                    isLoadingMoreFeedbacks = false,
                ))
            }
        }
    }
}

internal fun XccxAppViewModel.selectMyFeedbackTab(tab: FeedbackHistoryTab) {
    mutableState.update { it.copy(feedbackHistory = it.feedbackHistory.copy(tab = tab)) }
}

/**
 * The list goes back to Loading on each open.
 */
internal fun XccxAppViewModel.loadNotifications() {
    mutableState.update { it.copy(notifications = LoadState.Loading) }
    withAccount { token ->
        val result = repository.getNotifications(token)
        mutableState.update {
            it.copy(notifications = when (result) {
                is RepositoryResult.Success -> if (result.data.page.items.isEmpty()) LoadState.Empty else LoadState.Content(result.data.page.items)
                is RepositoryResult.Failure -> result.toLoadState()
            })
        }
    }
}

/** Marks the given notifications read; with null every unread one shown is marked. */
internal fun XccxAppViewModel.markNotificationsRead(notificationId: String?) {
    val shown = (state.value.notifications as? LoadState.Content)?.value.orEmpty()
    // With null, the unread items shown are used, for example unread a and b give [a, b]. A given
    // id is sent as is, even if it is already read. An empty list returns without a request.
    val ids = notificationId?.let(::listOf) ?: shown.filterNot { it.isRead }.map { it.notificationId }
    if (ids.isEmpty()) return
    withAccount { token ->
        when (val result = repository.markNotificationsRead(token, MarkNotificationsReadPayload(ids))) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> mutableState.update {
                // The read state changes only in a list that is still loaded.
                val items = (it.notifications as? LoadState.Content)?.value ?: return@update it
                it.copy(notifications = LoadState.Content(items.map { item -> if (item.notificationId in ids) item.copy(isRead = true) else item }))
            }
        }
    }
}

/**
 * The profile screens load their first page as they open; for a guest such a page gives way to the
 * login screen, so one back returns to where the guest was.
 */
internal fun XccxAppViewModel.openProfileRoute(route: AppRoute) {
    val accountPages = setOf(AppRoute.Favorites, AppRoute.FavoriteListings, AppRoute.Following, AppRoute.MyPosts, AppRoute.MyFeedback)
    // navigate has already pushed the previous route. Replacing the route here without a push is
    // what lets back skip the account page.
    if (currentSession == null && route in accountPages) return mutableState.update { it.copy(route = AppRoute.Login) }
    when (route) {
        AppRoute.Favorites -> loadFavorites("post")
        AppRoute.FavoriteListings -> loadFavorites("listing")
        // The filter chosen last time is kept when the screen reopens.
        AppRoute.Following -> loadFollows(state.value.followingTargetType)
        AppRoute.MyPosts -> loadMyPosts()
        AppRoute.MyFeedback -> loadMyFeedback()
        else -> Unit
    }
}

/** The Me tab shows the account afresh each time; the Messages tab lists the system notifications. */
internal fun XccxAppViewModel.openProfileTab(tab: MainTab) {
    when (tab) {
        MainTab.PROFILE -> refreshAccountProfile()
        // For a guest, Messages loads nothing.
        MainTab.MESSAGES -> if (currentSession != null) loadNotifications()
        else -> Unit
    }
}
