package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import com.syteno.xinchengchexuan.model.MyPostSummary
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Puts the editor back to the draft saved on the device, or to an empty post; nothing is unsaved.
 */
internal fun XccxAppViewModel.resetPostEditor() {
    val draft = runtimeInfo.readPostDraft()
        ?.let { runCatching { XccxJson.instance.decodeFromString(PostEditorState.serializer(), it) }.getOrNull() }
    mutableState.update { it.copy(postEditor = draft ?: PostEditorState(), isPostEditorDirty = false, showDiscardPostEditorDialog = false) }
}

internal fun XccxAppViewModel.updatePostEditor(value: PostEditorState) {
    mutableState.update { it.copy(postEditor = value, isPostEditorDirty = true) }
}

/**
 * Back from the editor asks first when there are unsaved changes; otherwise the editor is reset on
 * the way out. Returns true when the back is held for the question.
 */
internal fun XccxAppViewModel.holdBackForPostEditor(): Boolean {
    val state = mutableState.value
    if (state.route != AppRoute.PostCreate && state.route !is AppRoute.PostEdit) return false
    if (state.isPostEditorDirty) {
        mutableState.update { it.copy(showDiscardPostEditorDialog = true) }
        return true
    }
    resetPostEditor()
    return false
}

internal fun XccxAppViewModel.confirmDiscardPostEditor() {
    resetPostEditor()
    navigateBackImmediately()
}

internal fun XccxAppViewModel.editMyPost(post: MyPostSummary) {
    val editor = PostEditorState(
        postType = post.postType,
        title = post.title,
        content = post.content,
        wantedVehicleModel = post.wantedVehicleModel,
        wantedMileageLimit = post.wantedMileageLimit,
        budgetMinWan = post.budgetMinWan,
        budgetMaxWan = post.budgetMaxWan,
        wantedYearStart = post.wantedYearStart,
        wantedYearEnd = post.wantedYearEnd,
        wantedEnergyType = post.wantedEnergyType,
        region = post.region,
        personalVehicleModel = post.personalVehicleModel,
        personalRegistrationYear = post.personalRegistrationYear,
        personalMileage = post.personalMileage,
        personalExpectedPrice = post.personalExpectedPrice,
        privacyAccepted = post.privacyAccepted,
        postId = post.postId,
        // Images already online need no upload.
        images = post.imageUrls.map { PostImageState(localPreviewUrl = it, uploadedUrl = it, uploadProgress = null) },
    )
    mutableState.update { it.copy(postEditor = editor, isPostEditorDirty = false, selectedMyPost = post) }
    navigate(AppRoute.PostEdit(post.postId))
}

// Up to maximumPostImageCount images; each picked image starts uploading at once.
internal fun XccxAppViewModel.selectPostImages(camera: Boolean) {
    val session = communitySession() ?: return
    if (mutableState.value.postEditor.images.size >= maximumPostImageCount) {
        showNotice("最多上传${maximumPostImageCount}张图片")
        return
    }
    if (camera) {
        avatarImagePicker.requestCamera(object : AvatarImagePickerCallback {
            override fun onPrepared(localPreviewUrl: String) = addPostImages(listOf(localPreviewUrl), session)
            override fun onFailure(message: String) = showNotice(message)
        })
    } else {
        avatarImagePicker.requestPhotoLibraryMultiple(object : AvatarImagePickerMultiCallback {
            override fun onPrepared(localPreviewUrls: List<String>) = addPostImages(localPreviewUrls, session)
            override fun onFailure(message: String) = showNotice(message)
        })
    }
}

private fun XccxAppViewModel.addPostImages(localPreviewUrls: List<String>, session: StoredAppSession) {
    val room = maximumPostImageCount - mutableState.value.postEditor.images.size
    val added = localPreviewUrls.take(room.coerceAtLeast(0))
    if (added.size < localPreviewUrls.size) showNotice("最多上传${maximumPostImageCount}张图片，超出的图片未添加")
    mutableState.update {
        it.copy(postEditor = it.postEditor.copy(images = it.postEditor.images + added.map(::PostImageState)), isPostEditorDirty = true)
    }
    scope.launch { added.forEach { uploadPostImage(it, session) } }
}

// A finished upload keeps the remote URL; a failed one keeps the image with no progress so it can
// be removed.
private suspend fun XccxAppViewModel.uploadPostImage(localPreviewUrl: String, session: StoredAppSession) {
    fun change(transform: (PostImageState) -> PostImageState) = mutableState.update {
        it.copy(postEditor = it.postEditor.copy(images = it.postEditor.images.map { image -> if (image.localPreviewUrl == localPreviewUrl) transform(image) else image }))
    }
    val bytes = avatarImageDataReader.read(localPreviewUrl)
    if (bytes == null || bytes.isEmpty()) {
        change { it.copy(uploadProgress = null) }
        showNotice("帖子图片读取失败，请重新选择图片")
        return
    }
    val result = repository.uploadPostImage(session.accessToken, AppImageUploadPayload(bytes, "image/jpeg")) { progress ->
        change { it.copy(uploadProgress = progress.coerceIn(0, 100)) }
    }
    when (result) {
        is RepositoryResult.Success -> change { it.copy(uploadedUrl = result.data, uploadProgress = null) }
        is RepositoryResult.Failure -> {
            change { it.copy(uploadProgress = null) }
            showNotice(result.message)
        }
    }
}

private fun PostEditorState.toPayload() = PostWritePayload(
    postId = postId,
    postType = postType,
    title = title.trim(),
    content = content.trim(),
    wantedVehicleModel = wantedVehicleModel,
    wantedMileageLimit = wantedMileageLimit,
    budgetMinWan = budgetMinWan,
    budgetMaxWan = budgetMaxWan,
    wantedYearStart = wantedYearStart,
    wantedYearEnd = wantedYearEnd,
    wantedEnergyType = wantedEnergyType,
    personalVehicleModel = personalVehicleModel,
    personalRegistrationYear = personalRegistrationYear,
    personalMileage = personalMileage,
    personalExpectedPrice = personalExpectedPrice,
    privacyAccepted = privacyAccepted,
    imageUrls = images.mapNotNull { it.uploadedUrl },
)

/**
 * Publishes a new post, or resubmits the one being edited. A new post's device draft is used up
 * by publishing it; the feed (and, after an edit, my posts) reloads so the post shows.
 */
internal fun XccxAppViewModel.submitPostEditor() {
    val editor = mutableState.value.postEditor
    if (editor.images.any { it.uploadedUrl == null && it.uploadProgress != null }) {
        showNotice("图片上传中，请稍候")
        return
    }
    val session = communitySession() ?: return
    val creating = mutableState.value.route == AppRoute.PostCreate
    scope.launch {
        when (val result = repository.publishPost(session.accessToken, editor.toPayload())) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                if (creating) runtimeInfo.writePostDraft(XccxJson.instance.encodeToString(PostEditorState.serializer(), PostEditorState()))
                resetPostEditor()
                navigateBackImmediately()
                refreshPosts()
                // My posts and the post's detail behind the editor show the edited post.
                if (!creating) loadMyPosts()
                showNotice(if (creating) "发布成功" else "修改已提交")
            }
        }
    }
}

/**
 * Saves the draft on the server (it keeps the id for the later publish) and, for a new post, on
 * the device, so it is there the next time the editor opens.
 */
internal fun XccxAppViewModel.savePostDraft() {
    val session = communitySession() ?: return
    val editor = mutableState.value.postEditor
    val creating = mutableState.value.route == AppRoute.PostCreate
    scope.launch {
        when (val result = repository.savePostDraft(session.accessToken, editor.toPayload())) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                val saved = editor.copy(postId = result.data.postId)
                if (creating) runtimeInfo.writePostDraft(XccxJson.instance.encodeToString(PostEditorState.serializer(), saved))
                mutableState.update { it.copy(postEditor = saved, isPostEditorDirty = false) }
                showNotice("草稿已保存")
            }
        }
    }
}
