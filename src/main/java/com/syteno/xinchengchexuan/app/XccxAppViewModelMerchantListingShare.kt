/*
 * Runs the share flow for a merchant listing. Picking a listing opens the channel picker. Picking
 * a channel fetches the share material and passes it to runtimeInfo, which waits on
 * merchantListingShareStarts before it starts the target app. Only one preparation runs at a time,
 * held in merchantListingShareJob. A new request, a channel choice, a cancel and a dismiss each
 * stop the old job first and drain any start signals still queued. Progress, errors and the copied
 * and started flags live in the shared state, so the sheet can show them.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingSummary
import com.syteno.xinchengchexuan.model.ShareChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun XccxAppViewModel.requestMerchantListingShare(listing: MerchantListingSummary) {
    // Stops any preparation left from an earlier listing before resetting the sheet to the picker.
    stopMerchantListingSharePreparation()
    mutableState.update {
        it.copy(
            pendingMerchantListingShare = listing,
            isMerchantListingSharePickerVisible = true,
            merchantListingShareChannel = null,
            merchantListingShareMaterial = LoadState.Idle,
            merchantListingShareProgress = null,
            merchantListingShareTextCopied = false,
            merchantListingShareStarted = false,
        )
    }
}

/**
 * Fetches the channel's material, then has the platform download, watermark and (for Moments)
 * combine the images. The prepared set waits for StartMerchantListingShare, and can be handed on
 * again each time the merchant starts it, until the sheet is cancelled or dismissed.
 */
internal fun XccxAppViewModel.selectMerchantListingShareChannel(channel: ShareChannel) {
    val session = currentSession ?: return
    // Without a listing chosen through requestMerchantListingShare, there is nothing to share.
    val listing = mutableState.value.pendingMerchantListingShare ?: return
    stopMerchantListingSharePreparation()
    mutableState.update {
        it.copy(
            isMerchantListingSharePickerVisible = false,
            merchantListingShareChannel = channel,
            merchantListingShareMaterial = LoadState.Loading,
            merchantListingShareProgress = null,
            merchantListingShareTextCopied = false,
            merchantListingShareStarted = false,
        )
    }
    // The job is kept so that a later channel choice, cancel or dismiss can cancel it.
    merchantListingShareJob = scope.launch {
        val material = when (val result = repository.createShareMaterial(session.accessToken, listing.listingId, channel)) {
            is RepositoryResult.Success -> result.data
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(merchantListingShareMaterial = LoadState.Error(result.message, result.retryable, result.requestId)) }
                // A failed fetch ends the job with the error, and nothing is passed to the
                // platform.
                return@launch
            }
        }
        mutableState.update { it.copy(merchantListingShareMaterial = LoadState.Content(material)) }
        // The images, the inspection report and the attachments become one list, in the order that
        // orderedShareImageUrls gives for this channel.
        val imageUrls = orderedShareImageUrls(channel, material.imageUrls, material.inspectionReportUrl, material.attachmentUrls)
        try {
            // Downloading and drawing block, so they stay off the main thread; the platform
            // returns to it to start the target app.
            withContext(Dispatchers.IO) {
                // Each progress report goes straight into state. awaitShareStart suspends on the
                // channel until startMerchantListingShare sends a value.
                runtimeInfo.shareMaterial(
                    channel = channel,
                    title = material.title,
                    text = material.content.withoutShareLinks(),
                    imageUrls = imageUrls,
                    onProgress = { progress -> mutableState.update { it.copy(merchantListingShareProgress = progress) } },
                    awaitShareStart = { merchantListingShareStarts.receive() },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a stopped preparation ends quietly instead of showing
            // as a failure.
            throw e
        } catch (e: Exception) {
            // Any other failure shows as a retryable error, and the progress bar is cleared.
            val message = e.message ?: "分享素材准备失败，请重试"
            mutableState.update { it.copy(merchantListingShareMaterial = LoadState.Error(message, true, null), merchantListingShareProgress = null) }
        }
    }
}

/**
 * The text goes without links: the target apps block or strip them.
 */
internal fun XccxAppViewModel.copyMerchantListingShareText() {
    val material = (mutableState.value.merchantListingShareMaterial as? LoadState.Content)?.value ?: return
    runtimeInfo.copyText(material.content.withoutShareLinks())
    mutableState.update { it.copy(merchantListingShareTextCopied = true) }
    showNotice("分享文案已复制")
}

internal fun XccxAppViewModel.startMerchantListingShare() {
    // trySend does not suspend, so the tap returns at once whether or not a preparation is
    // waiting.
    merchantListingShareStarts.trySend(true)
    mutableState.update { it.copy(merchantListingShareStarted = true) }
}

/**
 * Back to the channel picker.
 */
internal fun XccxAppViewModel.cancelMerchantListingSharePreparation() {
    stopMerchantListingSharePreparation()
    // The picker reopens only while a listing is still pending. When this is called from dismiss,
    // the next update closes the picker anyway.
    mutableState.update {
        it.copy(
            isMerchantListingSharePickerVisible = it.pendingMerchantListingShare != null,
            merchantListingShareChannel = null,
            merchantListingShareMaterial = LoadState.Idle,
            merchantListingShareProgress = null,
            merchantListingShareStarted = false,
        )
    }
}

internal fun XccxAppViewModel.dismissMerchantListingShare() {
    cancelMerchantListingSharePreparation()
    // The pending listing is cleared after the cancel, so the picker stays closed.
    mutableState.update { it.copy(pendingMerchantListingShare = null, isMerchantListingSharePickerVisible = false, merchantListingShareTextCopied = false) }
}

// A start tapped for an earlier preparation must not hand on the next one.
private fun XccxAppViewModel.stopMerchantListingSharePreparation() {
    merchantListingShareJob?.cancel()
    merchantListingShareJob = null
    // Empties every queued start signal. tryReceive stops succeeding once the channel is empty.
    while (merchantListingShareStarts.tryReceive().isSuccess) Unit
}
