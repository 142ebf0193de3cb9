package com.syteno.xinchengchexuan.app

/**
 * Sealed, so a `when` over AppIntent can be exhaustive, and each new subtype must be handled
 * there.
 */
sealed interface AppIntent {
    /**
     * source defaults to null, so callers may omit it; equality compares listingId and source.
     */
    data class EnsurePublicListingDetail(
        val listingId: String,
        val source: ListingDetailSource? = null,
    ) : AppIntent
    /**
     * This and the other LoadMore objects carry no page or cursor, so the intent never says where
     * to continue from.
     */
    data object LoadMoreListings : AppIntent
    data object LoadMerchantPointsLedger : AppIntent
    data object LoadMoreMerchantPointsLedger : AppIntent
    data object LoadMyFeedback : AppIntent
    data object LoadMoreMyFeedback : AppIntent
    data object LoadMoreMerchantListings : AppIntent
    data object LoadMoreFeaturedListings : AppIntent
    data object LoadMoreFollows : AppIntent
    data object LoadMoreFavorites : AppIntent
    data object LoadMoreFavoriteListings : AppIntent
    data object LoadMoreMyPosts : AppIntent
    data object LoadMoreCommunity : AppIntent
    data object LoadMorePostSearch : AppIntent
    data object LoadMorePostComments : AppIntent
    data class ExpandCommentReplies(val commentId: String) : AppIntent
    data class LoadMoreCommentReplies(val commentId: String) : AppIntent
    data object FollowPostAuthor : AppIntent
    data object LoadMoreUserProfilePosts : AppIntent
    data object LoadMoreMerchantProfilePosts : AppIntent
    data object LoadMoreMerchantProfileListings : AppIntent
    data class MarkNotificationRead(val notificationId: String) : AppIntent
    data object MarkAllNotificationsRead : AppIntent
    data object LoadMoreAcquisitionResults : AppIntent
    data class EnsureTencentImConversationProfile(val userId: String) : AppIntent
    data object MarkAllTencentImConversationsRead : AppIntent
}
