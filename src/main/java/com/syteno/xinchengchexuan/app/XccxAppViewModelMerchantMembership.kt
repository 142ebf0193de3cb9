/*
 * Loads the merchant's membership side and handles the merchant application. It merges the
 * merchant status into the account profile and loads growth, the membership, its price and the
 * paged points ledger. Each read writes LoadState values into the shared state. The ledger pages
 * by a server cursor kept in state, and its first load also refreshes growth. Application photos
 * are picked through avatarImagePicker, read as bytes and uploaded at once. Each target's preview,
 * uploaded url and progress live in MerchantApplicationImageState until submission, which resets
 * them, reloads the status and leaves the screen.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.CursorPage
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads the merchant status into the account profile: the Service tab offers what it allows, and
 * the application records come with it.
 */
internal fun XccxAppViewModel.loadMerchantWorkspace() {
    val session = currentSession ?: return
    scope.launch {
        when (val result = repository.getCurrentMerchantStatus(session.accessToken)) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> mutableState.update {
                // With no profile loaded yet, a placeholder is built from the session's account
                // snapshot, told whether a merchant id came back.
                val profile = it.accountProfile ?: session.accountSnapshot.toPlaceholderProfile(result.data.merchantId != null)
                it.copy(accountProfile = profile.withMerchantStatus(result.data))
            }
        }
    }
}

/**
 * Growth (level, points and rules) for the benefits, rules and points pages; the membership and its
 * price when [withMembership].
 */
internal fun XccxAppViewModel.loadMerchantGrowth(withMembership: Boolean) {
    val session = currentSession ?: return
    mutableState.update {
        it.copy(
            merchantGrowth = LoadState.Loading,
            merchantMembership = if (withMembership) LoadState.Loading else it.merchantMembership,
            membershipPrice = if (withMembership) LoadState.Loading else it.membershipPrice,
        )
    }
    scope.launch {
        val growth = repository.getMerchantGrowth(session.accessToken)
        mutableState.update { it.copy(merchantGrowth = growth.toLoadState()) }
        // Growth shows first. The membership and the price then load one after the other and
        // appear in a single update.
        if (!withMembership) return@launch
        val membership = repository.getMerchantMembership(session.accessToken)
        val price = repository.getMembershipPrice()
        mutableState.update { it.copy(merchantMembership = membership.toLoadState(), membershipPrice = price.toLoadState()) }
    }
}

internal fun XccxAppViewModel.loadMerchantPointsLedger() {
    val session = currentSession ?: return
    // The cursor and hasMore are reset, so a load-more cannot run against the old ledger while
    // this one loads.
    mutableState.update { it.copy(merchantPointsLedger = LoadState.Loading, merchantPointsLedgerNextCursor = null, merchantPointsLedgerHasMore = false) }
    // Growth reloads alongside the ledger and writes only its own slot, leaving the membership
    // untouched.
    loadMerchantGrowth(withMembership = false)
    scope.launch {
        val result = repository.getMerchantPointsLedger(session.accessToken)
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    merchantPointsLedger = if (result.data.items.isEmpty()) LoadState.Empty else LoadState.Content(result.data),
                    merchantPointsLedgerNextCursor = result.data.nextCursor,
                    merchantPointsLedgerHasMore = result.data.hasMore,
                )
                is RepositoryResult.Failure -> it.copy(merchantPointsLedger = LoadState.Error(result.message, result.retryable, result.requestId))
            }
        }
    }
}

internal fun XccxAppViewModel.loadMoreMerchantPointsLedger() {
    val session = currentSession ?: return
    val state = mutableState.value
    // Without a loaded first page, there is nothing to append to.
    val current = (state.merchantPointsLedger as? LoadState.Content)?.value ?: return
    if (!state.merchantPointsLedgerHasMore || state.isLoadingMoreMerchantPointsLedger) return
    mutableState.update { it.copy(isLoadingMoreMerchantPointsLedger = true) }
    scope.launch {
        val result = repository.getMerchantPointsLedger(session.accessToken, state.merchantPointsLedgerNextCursor)
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    merchantPointsLedger = LoadState.Content(CursorPage(current.items + result.data.items, result.data.nextCursor, result.data.hasMore, result.data.queryTime, result.data.serverTime)),
                    merchantPointsLedgerNextCursor = result.data.nextCursor,
                    merchantPointsLedgerHasMore = result.data.hasMore,
                    isLoadingMoreMerchantPointsLedger = false,
                )
                is RepositoryResult.Failure -> it.copy(isLoadingMoreMerchantPointsLedger = false)
            }
        }
        (result as? RepositoryResult.Failure)?.let { showNotice(it.message) }
    }
}

/** Picks a storefront or licence photo; it is uploaded at once, its tile showing the progress. */
internal fun XccxAppViewModel.selectMerchantApplicationImage(target: MerchantApplicationImageTarget, camera: Boolean) {
    // The target is kept while the picker and the upload run; the upload clears it when it
    // finishes.
    mutableState.update { it.copy(showMerchantApplicationImageSourceDialog = false, merchantApplicationImageTarget = target) }
    val callback = object : AvatarImagePickerCallback {
        override fun onPrepared(localPreviewUrl: String) = uploadMerchantApplicationImage(target, localPreviewUrl)

        override fun onFailure(message: String) = showNotice(message)
    }
    if (camera) avatarImagePicker.requestCamera(callback) else avatarImagePicker.requestPhotoLibrary(callback)
}

/**
 * Writes the three fields of one target and leaves the other target's fields as they were.
 */
private fun MerchantApplicationImageState.with(target: MerchantApplicationImageTarget, previewUrl: String?, uploadedUrl: String?, progress: Int?) =
    when (target) {
        MerchantApplicationImageTarget.STOREFRONT ->
            copy(storefrontPreviewUrl = previewUrl, storefrontUploadedUrl = uploadedUrl, storefrontUploadProgress = progress)
        MerchantApplicationImageTarget.BUSINESS_LICENSE ->
            copy(businessLicensePreviewUrl = previewUrl, businessLicenseUploadedUrl = uploadedUrl, businessLicenseUploadProgress = progress)
    }

// A failed upload drops the preview again, so the tile asks for a new photo.
private fun XccxAppViewModel.uploadMerchantApplicationImage(target: MerchantApplicationImageTarget, localPreviewUrl: String) {
    // Without a session, the app goes to Login instead of uploading.
    val session = currentSession ?: return navigate(AppRoute.Login)
    // Unreadable image data stops here, before the tile shows any progress.
    val bytes = avatarImageDataReader.read(localPreviewUrl) ?: return showNotice("图片读取失败，请重新选择")
    fun show(previewUrl: String?, uploadedUrl: String?, progress: Int?) =
        mutableState.update { it.copy(merchantApplicationImages = it.merchantApplicationImages.with(target, previewUrl, uploadedUrl, progress)) }
    // The local preview at progress 0 marks the tile as uploading before the request starts.
    show(localPreviewUrl, null, 0)
    val scene = if (target == MerchantApplicationImageTarget.STOREFRONT) "storefront" else "business_license"
    scope.launch {
        // The bytes are sent as image/jpeg. Every progress report keeps the local preview and has
        // no uploaded url yet.
        val result = repository.uploadMerchantApplicationImage(session.accessToken, AppImageUploadPayload(bytes, "image/jpeg"), scene) { progress ->
            show(localPreviewUrl, null, progress)
        }
        // On success, the tile keeps the local preview, holds the returned url and clears its
        // progress.
        when (result) {
            is RepositoryResult.Failure -> {
                show(null, null, null)
                showNotice(result.message)
            }
            is RepositoryResult.Success -> show(localPreviewUrl, result.data, null)
        }
        // The target is cleared whether the upload succeeded or failed.
        mutableState.update { it.copy(merchantApplicationImageTarget = null) }
    }
}

/** The server checks the store name and both photos; once accepted the application is under review. */
internal fun XccxAppViewModel.submitMerchantApplication(intent: AppIntent.SubmitMerchantApplication) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    // The name and intro are trimmed; the photo urls come from the intent as given.
    val payload = MerchantOnboardingPayload(intent.storeName.trim(), intent.intro.trim(), intent.storefrontPhotoUrl, intent.businessLicenseUrl)
    scope.launch {
        when (val result = repository.completeMerchantOnboarding(session.accessToken, payload)) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> {
                // The photos reset only after the application is accepted, so a refused
                // application keeps them for another try.
                mutableState.update { it.copy(merchantApplicationImages = MerchantApplicationImageState()) }
                loadMerchantWorkspace()
                showNotice("入驻申请已提交，请等待审核")
                navigateBackImmediately()
            }
        }
    }
}
