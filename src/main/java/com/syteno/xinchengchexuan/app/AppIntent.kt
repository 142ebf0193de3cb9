package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MyPostSummary

/**
 * 描述用户在界面中的动作。
 */
sealed interface AppIntent {
    /**
     * Because the interface is sealed, any new case here breaks every exhaustive when over
     * AppIntent until it is handled.
     */
    data object AcceptAgreementUpdates : AppIntent
    data object AcceptSalespersonQrPrivacy : AppIntent
    data object AcceptVehicleLicenseCameraPrivacy : AppIntent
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
    data object ConfirmDeleteMerchantListingCost : AppIntent
    data object ConfirmMerchantListingDelist : AppIntent
    data object ConfirmMerchantListingPrice : AppIntent
    data object ConfirmSalespersonBinding : AppIntent
    data object DeleteListingDraft : AppIntent
    data object CancelMerchantListingSharePreparation : AppIntent
    data object CopyMerchantListingShareText : AppIntent
    data class ApplyListingFilters(val filters: ListingSearchFilters) : AppIntent
    /**
     * post defaults to null, so the intent can be built from the id alone; equality compares both
     * fields, so a differing post makes two intents unequal.
     */
    data class DeleteMyPost(val postId: String, val post: MyPostSummary? = null) : AppIntent

    data class CollapseCommentReplies(val commentId: String) : AppIntent
}
