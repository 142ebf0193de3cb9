package com.syteno.xinchengchexuan.app

/**
 * Sealed, so every exhaustive when over AppIntent stops compiling until a new case is handled
 * there. Cases without a payload are singletons. The data object ones print their plain name from
 * toString, while plain object ones print the default form.
 */
sealed interface AppIntent {
    object HydrateSession : AppIntent
    object RefreshDiscover : AppIntent
    object LoadMoreDiscover : AppIntent
    data class DiscoverQueryChanged(val query: String) : AppIntent
    /**
     * Carries no text, so the search can only act on a query supplied by an earlier
     * DiscoverQueryChanged. The other Submit...Search intents pair with their QueryChanged intents
     * the same way.
     */
    object SubmitDiscoverSearch : AppIntent
    object ClearDiscoverSearch : AppIntent
    data class DiscoverFilterToggled(val key: String, val enabled: Boolean) : AppIntent
    object ClearDiscoverFilters : AppIntent
    data class DiscoverSortSelected(val value: String) : AppIntent
    data class DiscoverCategorySelected(val value: String) : AppIntent
    data class DiscoverBrandSelected(val value: String) : AppIntent
    /**
     * null is a legal payload here and is distinct from every year, so handlers must treat it as
     * its own case.
     */
    data class DiscoverYearSelected(val value: Int?) : AppIntent
    data class DiscoverCityChanged(val value: String) : AppIntent
    data class DrivePriceChanged(val value: String) : AppIntent
    /**
     * null is a legal payload here and the one below, separate from any named value.
     */
    data class DriveFuelTypeSelected(val value: String?) : AppIntent
    data class DriveTransmissionSelected(val value: String?) : AppIntent
    data class RefreshMarketDetail(val listingId: String) : AppIntent
    data class SelectMarketDetailVariant(val listingId: String, val variant: String) : AppIntent
    data class ToggleListingFavorite(val listingId: String) : AppIntent
    data class CreateConversationForListing(val listingId: String) : AppIntent
    object RefreshPosts : AppIntent
    object LoadMorePosts : AppIntent
    object RefreshCirclePosts : AppIntent
    object LoadMoreCirclePosts : AppIntent
    object RefreshFollowingFeed : AppIntent
    object LoadMoreFollowingFeed : AppIntent
    object RefreshFavoritePosts : AppIntent
    object LoadMoreFavoritePosts : AppIntent
    object RefreshProfilePosts : AppIntent
    object LoadMoreProfilePosts : AppIntent
    object RefreshMerchantListings : AppIntent
    object LoadMoreMerchantListings : AppIntent
    data class ProfilePostQueryChanged(val query: String) : AppIntent
    object SubmitProfilePostSearch : AppIntent
    object ClearProfilePostSearch : AppIntent
    data class MyPostsQueryChanged(val query: String) : AppIntent
    data object SubmitMyPostsSearch : AppIntent
    object ClearMyPostsSearch : AppIntent
    data class MerchantListingQueryChanged(val query: String) : AppIntent
    data object SubmitMerchantListingSearch : AppIntent
    object ClearMerchantListingSearch : AppIntent
    data class RefreshPostDetail(val postId: String) : AppIntent
    data class RefreshListingDetail(val listingId: String) : AppIntent
    data class RefreshMoreListings(val listingId: String) : AppIntent
    data class RefreshPublicProfile(val targetUserId: String) : AppIntent
    data class PostQueryChanged(val query: String) : AppIntent
    data object SubmitPostSearch : AppIntent
    object ClearPostSearch : AppIntent
    /**
     * No post id is carried, so the target post has to come from state held elsewhere.
     */
    data object TogglePostLike : AppIntent
    data object TogglePostFavorite : AppIntent
    data class ToggleCommentLike(val commentId: String) : AppIntent
    /**
     * Unlike the other toggles, the wanted end state is passed in as active rather than flipped
     * from current state.
     */
    data class ToggleFollow(val targetType: String, val targetId: String, val active: Boolean) : AppIntent
    data class ArchivePost(val postId: String) : AppIntent
    object UpdatePostEditor : AppIntent
    object RequestSmsCode : AppIntent
    data object SubmitPhoneLogin : AppIntent
    data object SubmitPhoneBinding : AppIntent
    data object SubmitPhoneBindingPassword : AppIntent
    data object SubmitPhoneRegistration : AppIntent
    data object SubmitPasswordReset : AppIntent
    data object SubmitPasswordChange : AppIntent
    data object SubmitPostComment : AppIntent
    data object SubmitPostEditor : AppIntent
    data object SubmitPostReport : AppIntent
    data object SubmitProfileEditor : AppIntent
    /**
     * Either image URL may be null; only storeName is always present.
     */
    data class SubmitMerchantApplication(
        val storeName: String,
        val storefrontPhotoUrl: String?,
        val businessLicenseUrl: String?
    ) : AppIntent
    data class TencentImMessageSent(val userId: String) : AppIntent
    data class ThirdPartyFeature(val feature: String) : AppIntent
    object ToggleTheme : AppIntent
    object ToggleAiContextOauth : AppIntent
    data class SelectAiProvider(val provider: String) : AppIntent
    data class SelectThirdPartyPlatform(val platform: String) : AppIntent
    data class UpdateFeedbackEditor(val value: FeedbackEditorState) : AppIntent
    data class UpdateAcquisitionEditor(val value: AcquisitionEditorState) : AppIntent
    object RequestUpdate : AppIntent
    object CheckForUpdate : AppIntent
    object InstallUpdate : AppIntent
}
