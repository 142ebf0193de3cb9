/*
 * Defines every user action the app layer can receive as one sealed type, so an action becomes a
 * value that can be passed around, compared and matched. Cases that need input are data classes,
 * so their equals, hashCode and copy come from their constructor properties, and two intents built
 * with equal fields compare equal. Cases with no input carry nothing, so what they act on must be
 * known to whoever handles them. Payload types come from the model package, and the editor-state,
 * route, tab and enum types resolve from this same package without imports.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingSummary
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.ShareChannel

// Holds, among others, the intent variants that update listing, merchant
// listing, password, phone, post, profile and my-post state.
/**
 * 描述用户在界面中的动作。
 *
 * Sealed, so every subtype must sit in this module and package, and an exhaustive `when` over
 * AppIntent stops compiling until a new member is handled there.
 *
 * Sealed, so a `when` over AppIntent can be exhaustive, and each new subtype must be handled
 * there.
 *
 * Being sealed, every subtype must be declared in this module, so a `when` over AppIntent can be
 * exhaustive without an else branch; adding a case makes such handlers fail to compile until they
 * cover it.
 *
 * Sealed, so a `when` over AppIntent without an else branch must cover every case, and adding a
 * case breaks compilation until it is handled.
 *
 * Sealed, so every exhaustive `when` over AppIntent must handle each case below; adding an intent
 * stops such code compiling until it does.
 *
 * Sealed, so every exhaustive when over AppIntent stops compiling until a new case is handled
 * there. Cases without a payload are singletons. The data object ones print their plain name from
 * toString, while plain object ones print the default form.
 */
sealed interface AppIntent {
    /**
     * None of these accept and confirm cases names what is being accepted or confirmed. A handler
     * has to read that context from somewhere other than the intent.
     */
    data object AcceptAgreementUpdates : AppIntent
    data object AcceptSalespersonQrPrivacy : AppIntent
    data object AcceptVehicleLicenseCameraPrivacy : AppIntent
    /**
     * Carries no binding action. The choice made through SelectWechatBindingAction is not repeated
     * here, so the handler has to recall that earlier selection itself.
     */
    data object ConfirmWechatBindingAction : AppIntent
    data object AcceptInitialPrivacyAgreement : AppIntent
    data object DeclineInitialPrivacyAgreement : AppIntent
    data object Back : AppIntent
    data object ApplyListingDraft : AppIntent
    data object ConfirmDiscardListingChanges : AppIntent
    data object ConfirmSaveListingDraftAndExit : AppIntent
    data object ConfirmDiscardPostEditor : AppIntent
    data object ConfirmLogout : AppIntent
    data object ConfirmAccountCancellation : AppIntent
    data object CheckForAppUpdate : AppIntent
    data object ClearImageCache : AppIntent

    data object ClearPostSearch : AppIntent
    data object CreateMerchantListingCost : AppIntent
    /**
     * Names no cost record, unlike RequestDeleteMerchantListingCost below. The record chosen by
     * that request must be remembered until this confirm or the matching dismiss arrives.
     */
    data object ConfirmDeleteMerchantListingCost : AppIntent
    data object ConfirmMerchantListingDelist : AppIntent
    data object ConfirmMerchantListingPrice : AppIntent
    data object ConfirmSalespersonBinding : AppIntent
    data object DeleteListingDraft : AppIntent
    data object CancelMerchantListingSharePreparation : AppIntent
    data object CopyMerchantListingShareText : AppIntent
    /**
     * Carries the whole filter set rather than one changed field. Equality of two such intents
     * therefore depends on ListingSearchFilters' own equals.
     */
    data class ApplyListingFilters(val filters: ListingSearchFilters) : AppIntent
    /**
     * post defaults to null, so a caller may pass only the id. DeleteMyPost("a") and
     * DeleteMyPost("a", somePost) are not equal, because post takes part in equality.
     */
    data class DeleteMyPost(val postId: String, val post: MyPostSummary? = null) : AppIntent

    /**
     * Keyed by comment id only. The same id appears in ExpandCommentReplies and
     * LoadMoreCommentReplies, so all three address one reply thread.
     */
    data class CollapseCommentReplies(val commentId: String) : AppIntent

    data object DismissWechatBindingConfirm : AppIntent
    data object DismissWechatBindingActions : AppIntent
    data object DismissOnSaleVinOccupation : AppIntent
    data object DismissMerchantApplicationImageSource : AppIntent
    data object DismissProfileAvatarSource : AppIntent
    data object DismissAppUpdate : AppIntent
    data object DismissMerchantListingDelist : AppIntent
    data object DismissMerchantListingDelistResult : AppIntent
    data object DismissMerchantListingPrice : AppIntent
    data object DismissMerchantListingShare : AppIntent
    data object DismissMerchantListingCostEditor : AppIntent
    data object DismissDeleteMerchantListingCost : AppIntent
    data object DismissClearImageCache : AppIntent
    data object DismissAccountCancellation : AppIntent
    data object DismissLogout : AppIntent
    data object DismissPostReport : AppIntent
    data object DismissDiscardPostEditor : AppIntent
    data object DismissNotice : AppIntent
    data object DismissSaveListingDraftDialog : AppIntent
    data object DismissVehicleLicenseCameraPrivacy : AppIntent
    data object DismissProfileReviewNotice : AppIntent
    data object DismissSalespersonBinding : AppIntent
    data object DismissSalespersonQrPrivacy : AppIntent
    /**
     * The id is a plain String with no check here. An empty or unknown id still builds a valid
     * intent.
     */
    data class EnsureMerchantListingDetail(val listingId: String) : AppIntent
    data class EditMerchantListingCost(val record: MerchantListingCostRecord) : AppIntent
    data class DeleteRejectedMerchantListing(val listingId: String) : AppIntent
    data class EditMyPost(val post: MyPostSummary) : AppIntent

    /**
     * source is optional and defaults to null. EnsurePublicListingDetail("7") differs from
     * EnsurePublicListingDetail("7", someSource) in equals and hashCode.
     */
    data class EnsurePublicListingDetail(
        val listingId: String,
        val source: ListingDetailSource? = null,
    ) : AppIntent
    /**
     * The LoadMore cases carry no page, cursor or size. The next position to load is not part of
     * the intent and must be tracked by its handler.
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
    /**
     * Unlike the other LoadMore cases, this one names the comment whose replies are paged, because
     * several threads can be open at once.
     */
    data class LoadMoreCommentReplies(val commentId: String) : AppIntent
    data object FollowPostAuthor : AppIntent
    data object LoadMoreUserProfilePosts : AppIntent
    data object LoadMoreMerchantProfilePosts : AppIntent
    data object LoadMoreMerchantProfileListings : AppIntent
    data class MarkNotificationRead(val notificationId: String) : AppIntent
    data object MarkAllNotificationsRead : AppIntent
    data object LoadMoreAcquisitionResults : AppIntent
    /**
     * Takes a user id rather than a conversation id, so the profile is looked up per user.
     */
    data class EnsureTencentImConversationProfile(val userId: String) : AppIntent
    data object MarkAllTencentImConversationsRead : AppIntent

    /**
     * action is free text. Nothing here limits which strings are allowed.
     */
    data class RestrictedAction(val action: String) : AppIntent
    data object ResetWechatLoginState : AppIntent

    data class RevealListingPhone(val listingId: String) : AppIntent
    data object RequestProfileAvatarChange : AppIntent
    /**
     * These three take a full MerchantListingSummary rather than an id, so the intent holds the
     * summary as it was when dispatched. Equality compares every field of that summary.
     */
    data class RequestMerchantListingPrice(val listing: MerchantListingSummary) : AppIntent
    data class RequestMerchantListingShare(val listing: MerchantListingSummary) : AppIntent
    data class RequestMerchantListingDelist(val listing: MerchantListingSummary) : AppIntent
    data object RequestPostReport : AppIntent
    data object RequestWechatBindingActions : AppIntent
    data object RequestLogout : AppIntent
    data object RequestAccountCancellation : AppIntent
    data object SaveMerchantListingCost : AppIntent

    /**
     * Both values are plain Int with no range check. For example,
     * SaveBusinessDataScrollPosition(3, 120) equals any other intent built with 3 and 120, and
     * copy(firstVisibleItemScrollOffset = 0) changes only the offset.
     */
    data class SaveBusinessDataScrollPosition(
        val firstVisibleItemIndex: Int,
        val firstVisibleItemScrollOffset: Int
    ) : AppIntent

    data object ScanSalespersonQr : AppIntent
    data object SelectFeedbackImagesFromPhotoLibrary : AppIntent

    /**
     * target tells the two image-source cases which application image the picked picture is for.
     * Camera and photo library are separate types, so the source is decided by the case, not by a
     * flag.
     */
    data class SelectMerchantApplicationImageCamera(
        val target: MerchantApplicationImageTarget
    ) : AppIntent

    data class SelectMerchantApplicationImageFromPhotoLibrary(
        val target: MerchantApplicationImageTarget
    ) : AppIntent

    /**
     * The status is a free-form String, so any value, including one no handler knows, can be sent.
     */
    data class SelectAcquisitionStatus(val value: String) : AppIntent
    data class SelectCommunityType(val type: String) : AppIntent
    data object SaveListingDraft : AppIntent
    data object SavePostDraft : AppIntent

    /**
     * Carries the tab as a MainTab value rather than a string, so only values of that type can be
     * selected.
     */
    data class SelectTab(val tab: MainTab) : AppIntent
    data class SelectRegion(val region: AppRegionSelection) : AppIntent

    data object SelectVehicleImagesFromPhotoLibrary : AppIntent
    data object SelectVehicleImageCamera : AppIntent
    data object SelectPostImageFromPhotoLibrary : AppIntent
    data object SelectPostImageCamera : AppIntent
    data object SelectVehicleAttachmentsFromPhotoLibrary : AppIntent
    data object SelectVehicleAttachmentCamera : AppIntent
    data object SelectVehicleInspectionReportFromPhotoLibrary : AppIntent
    data object SelectVehicleInspectionReportCamera : AppIntent
    data object SelectProfileAvatarFromPhotoLibrary : AppIntent
    data object SelectProfileAvatarCamera : AppIntent
    data class SelectTencentImImageFromPhotoLibrary(val userId: String) : AppIntent
    data class SelectMyFeedbackTab(val tab: FeedbackHistoryTab) : AppIntent
    data class SelectMerchantListingShareChannel(val channel: ShareChannel) : AppIntent
    data class SelectMerchantListingDelistReason(val reason: String) : AppIntent
    /**
     * Both dates default to null, so SelectMerchantStatsRange("r") carries only the range. This
     * class and SelectMerchantCostStatsRange have the same fields but are distinct types, so equal
     * values in one never equal the other.
     */
    data class SelectMerchantStatsRange(
        val range: String,
        val startDate: String? = null,
        val endDate: String? = null
    ) : AppIntent
    data class SelectMerchantCostStatsRange(
        val range: String,
        val startDate: String? = null,
        val endDate: String? = null
    ) : AppIntent
    /**
     * The reason is passed as a raw String, and the description text arrives separately through
     * UpdatePostReportDescription.
     */
    data class SelectPostReportReason(val value: String) : AppIntent

    data object SelectVehicleLicenseCamera : AppIntent
    data object SelectVehicleLicenseFromPhotoLibrary : AppIntent
    data object SendPasswordResetCode : AppIntent

    data object SendPhoneBindingCode : AppIntent

    data object SendPhoneRegistrationCode : AppIntent
    data object SubmitListing : AppIntent
    data object SubmitListingSearch : AppIntent
    data object StartMerchantListingShare : AppIntent
    /**
     * Carries the message text itself, which differs from DismissNotice, which names no notice.
     */
    data class ShowNotice(val message: String) : AppIntent
    data object SubmitFeedback : AppIntent
    data object SubmitAcquisition : AppIntent
    /**
     * The only binding case that carries a WechatBindingAction. The request, confirm and dismiss
     * cases around it carry none.
     */
    data class SelectWechatBindingAction(val action: WechatBindingAction) : AppIntent
    data object StartWechatLogin : AppIntent
    data class SetNotificationEnabled(val enabled: Boolean) : AppIntent
    /**
     * targetType is nullable, and null is a value of its own here, distinct from every string.
     */
    data class SetFollowingFilter(val targetType: String?) : AppIntent
    data class SetPhoneAuthMode(val mode: PhoneAuthMode) : AppIntent
    data class SetPostCommentSort(val sort: String) : AppIntent
    /**
     * Carries both the post id and the wanted state. Unlike TogglePostFavorite, which carries
     * neither, the result of this intent does not depend on the current favorite state.
     */
    data class SetPostFavorite(val postId: String, val active: Boolean) : AppIntent
    /**
     * commentId may be null, so one case covers both replying to a comment and a reply with no
     * comment target.
     */
    data class StartCommentReply(val commentId: String?) : AppIntent
    /**
     * Both send cases are keyed by userId. The image case carries a local URL string, not image
     * data.
     */
    data class SendTencentImText(val userId: String, val text: String) : AppIntent
    data class SendTencentImLocalImage(val userId: String, val localImageUrl: String) : AppIntent

    /**
     * Declared as plain object, yet still a singleton like the data object cases, so equality and
     * identity agree.
     */
    object HydrateSession : AppIntent
    object RefreshDiscover : AppIntent
    object LoadMoreDiscover : AppIntent
    data class DiscoverQueryChanged(val query: String) : AppIntent
    object SubmitDiscoverSearch : AppIntent
    object ClearDiscoverSearch : AppIntent
    data class DiscoverFilterToggled(val key: String, val enabled: Boolean) : AppIntent
    object ClearDiscoverFilters : AppIntent
    data class DiscoverSortSelected(val value: String) : AppIntent
    data class DiscoverCategorySelected(val value: String) : AppIntent
    data class DiscoverBrandSelected(val value: String) : AppIntent
    /**
     * The year is nullable, so null can be sent as a choice distinct from every year.
     */
    data class DiscoverYearSelected(val value: Int?) : AppIntent
    data class DiscoverCityChanged(val value: String) : AppIntent
    /**
     * The price arrives as the raw text typed, and nothing here parses or checks it as a number.
     */
    data class DrivePriceChanged(val value: String) : AppIntent
    /**
     * Fuel type and transmission are nullable Strings, so null is a selectable value distinct from
     * every string.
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
    /**
     * Neither toggle names a post. The post they apply to is not in the intent.
     */
    data object TogglePostLike : AppIntent
    data object TogglePostFavorite : AppIntent
    data class ToggleCommentLike(val commentId: String) : AppIntent
    /**
     * Despite the name, the target state is carried in active along with type and id. The same
     * intent therefore asks for the same result whatever the current follow state is.
     */
    data class ToggleFollow(val targetType: String, val targetId: String, val active: Boolean) : AppIntent
    data class ArchivePost(val postId: String) : AppIntent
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
     * Both image URLs may be null, and intro may be omitted because it has a default. storeName
     * has none and must always be given.
     */
    data class SubmitMerchantApplication(
        val storeName: String,
        val storefrontPhotoUrl: String?,
        val businessLicenseUrl: String?,
        val intro: String = ""
    ) : AppIntent
    data class TencentImMessageSent(val userId: String) : AppIntent
    data class ThirdPartyFeature(val feature: String) : AppIntent
    object ToggleTheme : AppIntent
    object ToggleAiContextOauth : AppIntent
    data class SelectAiProvider(val provider: String) : AppIntent
    data class SelectThirdPartyPlatform(val platform: String) : AppIntent
    /**
     * Each Update case carries a whole editor-state snapshot rather than one field. A handler
     * receives the full new value, typically built with copy on the previous state.
     */
    data class UpdateFeedbackEditor(val value: FeedbackEditorState) : AppIntent
    data class UpdateAcquisitionEditor(val value: AcquisitionEditorState) : AppIntent
    /**
     * RequestUpdate, CheckForUpdate and InstallUpdate are separate singletons from
     * CheckForAppUpdate above. An exhaustive `when` has to handle each of them on its own.
     */
    object RequestUpdate : AppIntent
    object CheckForUpdate : AppIntent
    object InstallUpdate : AppIntent

    data class UpdatePostSearch(val value: String) : AppIntent
    data class UpdatePostEditor(val value: PostEditorState) : AppIntent
    data class UpdatePostComment(val value: String) : AppIntent
    data class UpdatePostReportDescription(val value: String) : AppIntent
    data class ViewMyPost(val post: MyPostSummary) : AppIntent
    data class UpdateMyPostsSearch(val value: String) : AppIntent
    data class UpdateProfileEditor(val value: ProfileEditorState) : AppIntent
    data class UpdateListingEditor(val value: ListingEditorState) : AppIntent
    data class UpdateListingSearch(val value: String) : AppIntent
    data class UpdateMerchantListingSearch(val value: String) : AppIntent
    data class UpdateMerchantListingPrice(val value: String) : AppIntent
    data class UpdateMerchantListingCostAmount(val value: String) : AppIntent
    data class UpdateMerchantListingCostPurpose(val value: String) : AppIntent
    data class UpdateMerchantListingDelistAmount(val value: String) : AppIntent
    data class UpdatePasswordEditor(val value: PasswordEditorState) : AppIntent
    data class UpdatePhoneAuth(val value: PhoneAuthEditorState) : AppIntent
    data class UpdatePhoneBinding(val value: PhoneBindingEditorState) : AppIntent

    /**
     * Carries the destination as an AppRoute value, so any route that type can express can be
     * requested from anywhere an intent is sent.
     */
    data class Navigate(val route: AppRoute) : AppIntent
    data object RefreshNotificationPermission : AppIntent
    data object RequestClearImageCache : AppIntent
    /**
     * The index is a plain Int with no bounds check here. An index past the end of the list still
     * builds a valid intent.
     */
    data class RemoveVehicleImage(val index: Int) : AppIntent
    /**
     * from and to are positions in the same list. For example, MoveVehicleImage(0, 2) names moving
     * the first image to index 2, and nothing here checks that either index exists.
     */
    data class MoveVehicleImage(val from: Int, val to: Int) : AppIntent
    data class RemoveVehicleAttachment(val index: Int) : AppIntent
    /**
     * Carries the record to delete. ConfirmDeleteMerchantListingCost and
     * DismissDeleteMerchantListingCost carry none, so the record named here is the only place it
     * enters the flow.
     */
    data class RequestDeleteMerchantListingCost(val record: MerchantListingCostRecord) : AppIntent
}
