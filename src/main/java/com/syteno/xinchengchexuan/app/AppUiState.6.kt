package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppFavoriteSummary
import com.syteno.xinchengchexuan.model.AppFollowSummary
import com.syteno.xinchengchexuan.model.AppUpdateDecision
import com.syteno.xinchengchexuan.model.AppVehicleAttributes
import com.syteno.xinchengchexuan.model.ListingFilters
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MerchantListingCostDetails
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import com.syteno.xinchengchexuan.model.MerchantListingSummary
import com.syteno.xinchengchexuan.model.MerchantVehicleParameters
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.OnSaleVinOccupation
import com.syteno.xinchengchexuan.model.PostInteractionState
import com.syteno.xinchengchexuan.model.PublicComment
import com.syteno.xinchengchexuan.model.PublicListingDetail
import com.syteno.xinchengchexuan.model.PublicListingSummary
import com.syteno.xinchengchexuan.model.PublicMerchantProfile
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicVehicleParameters
import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.ShareMaterial
import com.syteno.xinchengchexuan.model.SharePreparationProgress

/**
 * Immutable state for the whole app, so each change is a copy() and equality compares every field.
 * With the defaults, the app starts on the listing-detail route with an empty back stack and the
 * BUY tab. The featured listings, listings, filters, vehicle attributes, regions and posts start
 * as Loading, while merchant, detail, favorite, follow and profile data start as Idle. Public
 * feeds, post search and comments page with a String cursor, but merchant listings, my posts and
 * follows page with an Int offset starting at 0. Each paged list pairs a HasMore flag, false by
 * default, with an isLoadingMore flag. Cost, delist and price amounts are kept as the entered text
 * in Yuan or Wan, not parsed numbers.
 */
data class AppUiState(
    val route: AppRoute = AppRoute.ListingDetail,
    val backStack: List<AppRoute> = emptyList(),
    val selectedTab: MainTab = MainTab.BUY,

    val featuredListings: LoadState<List<PublicListingSummary>> = LoadState.Loading,
    val featuredListingsNextCursor: String = "",
    val featuredListingsHasMore: Boolean = false,
    val isLoadingMoreFeaturedListings: Boolean = false,
    val listings: LoadState<List<PublicListingSummary>> = LoadState.Loading,
    val listingSearchFilters: ListingSearchFilters = ListingSearchFilters(),
    val listingsNextCursor: String = "",
    val listingsHasMore: Boolean = false,
    val isLoadingMoreListings: Boolean = false,
    val merchantListings: LoadState<List<MerchantListingSummary>> = LoadState.Idle,
    val merchantPendingListings: LoadState<List<MerchantListingSummary>> = LoadState.Idle,
    val merchantListingQuery: String = "",
    val merchantListingsOffset: Int = 0,
    val merchantListingsHasMore: Boolean = false,
    val isLoadingMoreMerchantListings: Boolean = false,
    val merchantListingDetail: LoadState<MerchantListingDetail> = LoadState.Idle,
    val merchantListingCosts: LoadState<MerchantListingCostDetails> = LoadState.Idle,
    val merchantListingCostEditingId: Long? = null,
    val isMerchantListingCostEditorVisible: Boolean = false,
    val merchantListingCostPurpose: String = "",
    val merchantListingCostAmountYuan: String = "",
    val isSubmittingMerchantListingCost: Boolean = false,
    val pendingDeleteMerchantListingCost: MerchantListingCostRecord? = null,
    val isDeletingMerchantListingCost: Boolean = false,
    val pendingMerchantListingDelist: MerchantListingSummary? = null,
    val merchantListingDelistReason: String = "",
    val merchantListingDelistAmountWan: String = "",
    val isSubmittingMerchantListingDelist: Boolean = false,
    val merchantListingDelistResultReason: String = "",
    val pendingMerchantListingPrice: MerchantListingSummary? = null,
    val merchantListingPriceWan: String = "",
    val isSubmittingMerchantListingPrice: Boolean = false,
    val pendingMerchantListingShare: MerchantListingSummary? = null,
    val isMerchantListingSharePickerVisible: Boolean = false,
    val merchantListingShareChannel: ShareChannel? = null,
    val merchantListingShareMaterial: LoadState<ShareMaterial> = LoadState.Idle,
    val merchantListingShareProgress: SharePreparationProgress = SharePreparationProgress.Idle,
    val merchantListingShareTextCopied: Boolean = false,
    val merchantListingShareStarted: Boolean = false,
    val merchantVehicleParameters: LoadState<MerchantVehicleParameters> = LoadState.Idle,
    val listingFilters: LoadState<ListingFilters> = LoadState.Loading,
    val vehicleAttributes: LoadState<AppVehicleAttributes> = LoadState.Loading,
    val regions: LoadState<List<Region>> = LoadState.Loading,
    val listingDetail: LoadState<PublicListingDetail> = LoadState.Idle,
    val isListingFavorite: Boolean = false,
    val isRevealingListingPhone: Boolean = false,
    val vehicleParameters: LoadState<PublicVehicleParameters> = LoadState.Idle,
    val posts: LoadState<List<PublicPost>> = LoadState.Loading,
    val postsNextCursor: String = "",
    val postsHasMore: Boolean = false,
    val isLoadingMorePosts: Boolean = false,
    val myPosts: LoadState<List<MyPostSummary>> = LoadState.Idle,
    val myPostsQuery: String = "",
    val myPostsOffset: Int = 0,
    val myPostsHasMore: Boolean = false,
    val isLoadingMoreMyPosts: Boolean = false,
    val selectedMyPost: MyPostSummary? = null,
    val deletingMyPostId: String = "",
    val postSearchResults: LoadState<List<PublicPost>> = LoadState.Idle,
    val postSearchHistory: List<String> = emptyList(),
    val postSearchNextCursor: String = "",
    val postSearchHasMore: Boolean = false,
    val isLoadingMorePostSearch: Boolean = false,
    val selectedPost: LoadState<PublicPost> = LoadState.Idle,
    val comments: LoadState<List<PublicComment>> = LoadState.Idle,
    val commentsNextCursor: String = "",
    val commentsHasMore: Boolean = false,
    val isLoadingMoreComments: Boolean = false,
    val postCommentSort: String = "",
    val postCommentDraft: String = "",
    val isSubmittingPostComment: Boolean = false,
    val isPostFavorite: Boolean = false,
    val isPostLiked: Boolean = false,
    val isFollowingPostAuthor: Boolean = false,
    val postInteraction: LoadState<PostInteractionState> = LoadState.Idle,
    val likedCommentIds: Set<String> = emptySet(),
    val commentReplyTargetId: String = "",
    val commentReplies: Map<String, CommentRepliesState> = emptyMap(),
    val favoritePosts: LoadState<List<AppFavoriteSummary>> = LoadState.Idle,
    val favoritePostOverrides: Map<String, Boolean> = emptyMap(),
    val isLoadingMoreFavorites: Boolean = false,
    val favoritePostsHasMore: Boolean = false,
    val favoriteListings: LoadState<List<AppFavoriteSummary>> = LoadState.Idle,
    val isLoadingMoreFavoriteListings: Boolean = false,
    val favoriteListingsHasMore: Boolean = false,
    val follows: LoadState<List<AppFollowSummary>> = LoadState.Idle,
    val followingTargetType: String = "",
    val followsOffset: Int = 0,
    val followsHasMore: Boolean = false,
    val isLoadingMoreFollows: Boolean = false,
    val showPostReportDialog: Boolean = false,
    val postReportReason: String = "",
    val postReportDescription: String = "",
    val isSubmittingPostReport: Boolean = false,
    val showDiscardPostEditorDialog: Boolean = false,
    val merchantProfile: LoadState<PublicMerchantProfile> = LoadState.Idle,
    val merchantProfilePosts: LoadState<List<PublicPost>> = LoadState.Idle,
)
