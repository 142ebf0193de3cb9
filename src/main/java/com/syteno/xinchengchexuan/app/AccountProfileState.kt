/*
 * Holds one account's profile snapshot as an immutable data class: identity, social counts, the
 * latest post, merchant permissions and merchant application review history. Only the role is
 * derived, from accountLabel, when no role is passed.
 */
package com.syteno.xinchengchexuan.app

/**
 * Callers must supply nickname, accountLabel, regionName, bio, all six counts and recentPost,
 * though regionName, bio and recentPost may be null.
 */
data class AccountProfileState(
    val userId: String? = null,
    val nickname: String,
    val avatarUrl: String? = null,
    val phoneMask: String? = null,
    val accountLabel: String,
    val role: AccountRole = if (accountLabel == "商家" || accountLabel.contains("商家身份已开通")) {
        /**
         * MERCHANT is chosen when the label equals the first literal exactly or contains the
         * second literal anywhere.
         */
        AccountRole.MERCHANT
    } else {
        // Any other label, including an empty one, gives USER. A role passed explicitly overrides
        // this default, so role and label may disagree.
        AccountRole.USER
    },
    val regionName: String?,
    val bio: String?,
    val publishedPostCount: Int,
    val receivedLikeCount: Int,
    val followerCount: Int,
    val favoriteListingCount: Int,
    val favoritePostCount: Int,
    val followingCount: Int,
    val recentPost: AccountRecentPostState?,
    val merchantId: String? = null,
    val merchantServiceAccessState: String? = null,
    val merchantMembershipEndsAt: String? = null,
    val merchantCanPublishListing: Boolean = false,
    val merchantCanUseAcquisitionTool: Boolean = false,
    val merchantCanCreatePost: Boolean = false,
    val merchantToolCodes: List<String> = emptyList(),
    val salespersonId: String? = null,
    val profileReviewStatus: String = "none",
    val profileReviewReason: String? = null,
    val wechatNickname: String? = null,
    val pendingMerchantApplication: MerchantApplicationReviewSummary? = null,
    val merchantApplicationHistory: List<MerchantApplicationReviewSummary> = emptyList(),
)
