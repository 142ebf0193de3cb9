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
                val status = result.data
                val isMerchant = status.merchantId != null
                val profile = it.accountProfile ?: AccountProfileState(
                    nickname = session.accountSnapshot?.nickname.orEmpty(),
                    accountLabel = if (isMerchant) "商家" else "用户",
                    regionName = null,
                    bio = null,
                    publishedPostCount = 0,
                    receivedLikeCount = 0,
                    followerCount = 0,
                    favoriteListingCount = 0,
                    favoritePostCount = 0,
                    followingCount = 0,
                    recentPost = null,
                )
                it.copy(
                    accountProfile = profile.copy(
                        role = if (isMerchant) AccountRole.MERCHANT else AccountRole.USER,
                        merchantId = status.merchantId,
                        merchantServiceAccessState = status.serviceAccessState,
                        merchantMembershipEndsAt = status.membershipEndsAt,
                        merchantCanPublishListing = status.canPublishListing,
                        merchantCanUseAcquisitionTool = status.canUseAcquisitionTool,
                        merchantCanCreatePost = status.canCreatePost,
                        pendingMerchantApplication = status.pendingApplication,
                        merchantApplicationHistory = status.applicationHistory,
                    ),
                )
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
        if (!withMembership) return@launch
        val membership = repository.getMerchantMembership(session.accessToken)
        val price = repository.getMembershipPrice()
        mutableState.update { it.copy(merchantMembership = membership.toLoadState(), membershipPrice = price.toLoadState()) }
    }
}

internal fun XccxAppViewModel.loadMerchantPointsLedger() {
    val session = currentSession ?: return
    mutableState.update { it.copy(merchantPointsLedger = LoadState.Loading, merchantPointsLedgerNextCursor = null, merchantPointsLedgerHasMore = false) }
    if (mutableState.value.merchantGrowth !is LoadState.Content) loadMerchantGrowth(withMembership = false)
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
