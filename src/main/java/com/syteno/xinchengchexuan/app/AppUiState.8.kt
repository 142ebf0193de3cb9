package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppFavoriteSummary
import com.syteno.xinchengchexuan.model.AppFollowSummary
import com.syteno.xinchengchexuan.model.AppNotification
import com.syteno.xinchengchexuan.model.AppUpdateDecision
import com.syteno.xinchengchexuan.model.AppVehicleAttributes
import com.syteno.xinchengchexuan.model.CommercePrice
import com.syteno.xinchengchexuan.model.CurrentAgreement
import com.syteno.xinchengchexuan.model.CurrentAgreements
import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.ListingFilters
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MerchantCostStatistics
import com.syteno.xinchengchexuan.model.MerchantGrowthSummary
import com.syteno.xinchengchexuan.model.MerchantListingCostDetails
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import com.syteno.xinchengchexuan.model.MerchantListingStatsData
import com.syteno.xinchengchexuan.model.MerchantListingSummary
import com.syteno.xinchengchexuan.model.MerchantMembershipSummary
import com.syteno.xinchengchexuan.model.MerchantStatsOverview
import com.syteno.xinchengchexuan.model.MerchantVehicleParameters
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.OnSaleVinOccupation
import com.syteno.xinchengchexuan.model.PointsLedgerEntry
import com.syteno.xinchengchexuan.model.PostInteractionState
import com.syteno.xinchengchexuan.model.PublicComment
import com.syteno.xinchengchexuan.model.PublicListingDetail
import com.syteno.xinchengchexuan.model.PublicListingSummary
import com.syteno.xinchengchexuan.model.PublicMerchantProfile
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicUserProfile
import com.syteno.xinchengchexuan.model.PublicVehicleParameters
import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.ShareMaterial
import com.syteno.xinchengchexuan.model.SharePreparationProgress
import com.syteno.xinchengchexuan.model.TencentImSession

/**
 * Immutable UI state of the whole app.
 */
data class AppUiState(
    val route: AppRoute,
    val backStack: List<AppRoute>,
    val selectedTab: MainTab,
    val featuredListings: LoadState<List<PublicListingSummary>> = LoadState.Loading,
    val featuredListingsNextCursor: String? = null,
    val featuredListingsHasMore: Boolean = false,
    val isLoadingMoreFeaturedListings: Boolean = false,
    val listings: LoadState<List<PublicListingSummary>> = LoadState.Loading,
    val listingSearchFilters: ListingSearchFilters,
    val listingsNextCursor: String? = null,
    val listingsHasMore: Boolean = false,
    val isLoadingMoreListings: Boolean = false,
    val merchantListings: LoadState<List<MerchantListingSummary>> = LoadState.Loading,
    val merchantPendingListings: LoadState<List<MerchantListingSummary>> = LoadState.Loading,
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
    val merchantListingDelistResultReason: String? = null,
    val pendingMerchantListingPrice: MerchantListingSummary? = null,
    val merchantListingPriceWan: String = "",
    val isSubmittingMerchantListingPrice: Boolean = false,
    val pendingMerchantListingShare: MerchantListingSummary? = null,
    val isMerchantListingSharePickerVisible: Boolean = false,
    val merchantListingShareChannel: ShareChannel? = null,
    val merchantListingShareMaterial: LoadState<ShareMaterial> = LoadState.Idle,
    val merchantListingShareProgress: SharePreparationProgress? = null,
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
    val postsNextCursor: String? = null,
    val postsHasMore: Boolean = false,
    val isLoadingMorePosts: Boolean = false,
    val myPosts: LoadState<List<MyPostSummary>> = LoadState.Loading,
    val myPostsQuery: String = "",
    val myPostsOffset: Int = 0,
    val myPostsHasMore: Boolean = false,
    val isLoadingMoreMyPosts: Boolean = false,
    val selectedMyPost: MyPostSummary? = null,
    val deletingMyPostId: String? = null,
    val postSearchResults: LoadState<List<PublicPost>> = LoadState.Idle,
    val postSearchHistory: List<String> = emptyList(),
    val postSearchNextCursor: String? = null,
    val postSearchHasMore: Boolean = false,
    val isLoadingMorePostSearch: Boolean = false,
    val selectedPost: LoadState<PublicPost> = LoadState.Idle,
    val comments: LoadState<List<PublicComment>> = LoadState.Idle,
    val commentsNextCursor: String? = null,
    val commentsHasMore: Boolean = false,
    val isLoadingMoreComments: Boolean = false,
    val postCommentSort: String,
    val postCommentDraft: String = "",
    val isSubmittingPostComment: Boolean = false,
    val isPostFavorite: Boolean = false,
    val isPostLiked: Boolean = false,
    val isFollowingPostAuthor: Boolean = false,
    val postInteraction: LoadState<PostInteractionState> = LoadState.Idle,
    val likedCommentIds: Set<String> = emptySet(),
    val commentReplyTargetId: String? = null,
    val commentReplies: Map<String, CommentRepliesState> = emptyMap(),
    val favoritePosts: LoadState<List<AppFavoriteSummary>> = LoadState.Idle,
    val favoritePostOverrides: Map<String, Boolean> = emptyMap(),
    val isLoadingMoreFavorites: Boolean = false,
    val favoritePostsHasMore: Boolean = false,
    val favoriteListings: LoadState<List<AppFavoriteSummary>> = LoadState.Idle,
    val isLoadingMoreFavoriteListings: Boolean = false,
    val favoriteListingsHasMore: Boolean = false,
    val follows: LoadState<List<AppFollowSummary>> = LoadState.Idle,
    val followingTargetType: String? = null,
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
    val merchantProfilePostsNextCursor: String? = null,
    val merchantProfilePostsHasMore: Boolean = false,
    val isLoadingMoreMerchantProfilePosts: Boolean = false,
    val isLoadingMoreMerchantProfileListings: Boolean = false,
    val userProfile: LoadState<PublicUserProfile> = LoadState.Idle,
    val userProfilePostsNextCursor: String? = null,
    val userProfilePostsHasMore: Boolean = false,
    val isLoadingMoreUserProfilePosts: Boolean = false,
    val agreements: LoadState<CurrentAgreements> = LoadState.Idle,
    val membershipPrice: LoadState<CommercePrice> = LoadState.Idle,
    val merchantGrowth: LoadState<MerchantGrowthSummary> = LoadState.Idle,
    val merchantPointsLedger: LoadState<CursorPage<PointsLedgerEntry>> = LoadState.Idle,
    val merchantPointsLedgerNextCursor: String? = null,
    val merchantPointsLedgerHasMore: Boolean = false,
    val isLoadingMoreMerchantPointsLedger: Boolean = false,
    val merchantMembership: LoadState<MerchantMembershipSummary> = LoadState.Idle,
    val merchantStats: LoadState<MerchantStatsOverview> = LoadState.Idle,
    val merchantListingStats: LoadState<MerchantListingStatsData> = LoadState.Idle,
    val merchantStatsRange: String,
    val merchantStatsCustomStartDate: String = "",
    val merchantStatsCustomEndDate: String = "",
    val merchantCostStatistics: LoadState<MerchantCostStatistics> = LoadState.Idle,
    val merchantCostStatsRange: String,
    val merchantCostStatsCustomStartDate: String = "",
    val merchantCostStatsCustomEndDate: String = "",
    val businessDataScrollIndex: Int = 0,
    val businessDataScrollOffset: Int = 0,
    val listingSearchQuery: String = "",
    val postSearchQuery: String = "",
    val communityType: String,
    val postEditor: PostEditorState = PostEditorState(),
    val isPostEditorDirty: Boolean = false,
    val listingEditor: ListingEditorState = ListingEditorState(),
    val savedListingDraft: ListingEditorState? = null,
    val isListingEditorDirty: Boolean = false,
    val showSaveListingDraftDialog: Boolean = false,
    val pendingOnSaleVinOccupation: OnSaleVinOccupation? = null,
    val blockedOnSaleVinOccupation: OnSaleVinOccupation? = null,
    val profileEditor: ProfileEditorState = ProfileEditorState(),
    val accountProfile: AccountProfileState? = null,
    val tencentImSession: LoadState<TencentImSession> = LoadState.Idle,
    val notifications: LoadState<List<AppNotification>> = LoadState.Idle,
    val tencentImConversations: LoadState<List<TencentImConversation>> = LoadState.Idle,
    val tencentImConversationProfiles: Map<String, TencentImConversationProfile> = emptyMap(),
    val tencentImConversationListingIds: Map<String, String?> = emptyMap(),
    val tencentImMessages: Map<String, LoadState<List<TencentImMessage>>> = emptyMap(),
    val isSendingTencentImText: Boolean = false,
    val isSendingTencentImImage: Boolean = false,
    val isRefreshingProfile: Boolean = false,
    val isBindingSalesperson: Boolean = false,
    val pendingSalespersonBindingId: String? = null,
    val salespersonQrPrivacyAccepted: Boolean = false,
    val showSalespersonQrPrivacyDialog: Boolean = false,
    val wechatLoginState: WechatLoginState = WechatLoginState(),
    val showWechatBindingActionDialog: Boolean = false,
    val showWechatBindingConfirmDialog: Boolean = false,
    val wechatBindingAction: WechatBindingAction? = null,
    val isUpdatingWechatBinding: Boolean = false,
    val phoneBindingEditor: PhoneBindingEditorState = PhoneBindingEditorState(),
    val phoneAuthEditor: PhoneAuthEditorState = PhoneAuthEditorState(),
    val passwordEditor: PasswordEditorState = PasswordEditorState(),
    val feedbackEditor: FeedbackEditorState = FeedbackEditorState(),
    val merchantApplicationImages: MerchantApplicationImageState = MerchantApplicationImageState(),
    val feedbackHistory: FeedbackHistoryState = FeedbackHistoryState(),
    val acquisitionEditor: AcquisitionEditorState = AcquisitionEditorState(),
    val selectedRegion: AppRegionSelection,
    val lastUsedRegion: AppRegionSelection? = null,
    val vehicleLicenseCameraPrivacyAccepted: Boolean = false,
    val showVehicleLicenseCameraPrivacyDialog: Boolean = false,
    val showClearImageCacheDialog: Boolean = false,
    val showProfileAvatarSourceDialog: Boolean = false,
    val showMerchantApplicationImageSourceDialog: Boolean = false,
    val merchantApplicationImageTarget: MerchantApplicationImageTarget? = null,
    val showLogoutDialog: Boolean = false,
    val isLoggingOut: Boolean = false,
    val showAccountCancellationDialog: Boolean = false,
    val isCancellingAccount: Boolean = false,
    val showAppUpdateDialog: Boolean = false,
    val appUpdate: AppUpdateDecision? = null,
    val isDownloadingAppUpdate: Boolean = false,
    val appUpdateDownloadProgress: Float? = null,
    val showPrivacyAgreementDialog: Boolean = false,
    val privacyAgreementDeclined: Boolean = false,
    val pendingAgreementUpdates: List<CurrentAgreement> = emptyList(),
    val notificationEnabled: Boolean = false,
    val appVersionName: String = "",
    val appVersionCode: Long = 0,
    val imageCacheSizeBytes: Long = 0,
    val notice: AppNotice? = null
)
