package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MyPostSummary

/**
 * Sealed, so every subtype must sit in this module and package, and an exhaustive `when` over
 * AppIntent stops compiling until a new member is handled there.
 */
sealed interface AppIntent {
    /**
     * Dismiss intents carry no data; as data objects each is a single instance that prints its own
     * name.
     */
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
     * Data classes compare by value, so two intents built from the same id or record are equal.
     */
    data class EnsureMerchantListingDetail(val listingId: String) : AppIntent
    data class EditMerchantListingCost(val record: MerchantListingCostRecord) : AppIntent
    data class DeleteRejectedMerchantListing(val listingId: String) : AppIntent
    data class EditMyPost(val post: MyPostSummary) : AppIntent
}
