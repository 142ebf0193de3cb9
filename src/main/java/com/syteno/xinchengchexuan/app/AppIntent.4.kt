package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingSummary

/**
 * Being sealed, every subtype must be declared in this module, so a `when` over AppIntent can be
 * exhaustive without an else branch; adding a case makes such handlers fail to compile until they
 * cover it.
 */
sealed interface AppIntent {
    data class RestrictedAction(val action: String) : AppIntent
    /**
     * Payload-free intents are data objects, so each is a single instance whose equality and
     * toString come from its name.
     */
    data object ResetWechatLoginState : AppIntent

    data class RevealListingPhone(val listingId: String) : AppIntent
    data object RequestProfileAvatarChange : AppIntent
    data class RequestMerchantListingPrice(val listing: MerchantListingSummary) : AppIntent
    data class RequestMerchantListingShare(val listing: MerchantListingSummary) : AppIntent
    data class RequestMerchantListingDelist(val listing: MerchantListingSummary) : AppIntent
    data object RequestPostReport : AppIntent
    data object RequestWechatBindingActions : AppIntent
    data object SaveMerchantListingCost : AppIntent

    /**
     * Index and offset travel in one intent so they are always saved as a pair.
     */
    data class SaveBusinessDataScrollPosition(
        val firstVisibleItemIndex: Int,
        val firstVisibleItemScrollOffset: Int
    ) : AppIntent

    data object ScanSalespersonQr : AppIntent
    data object SelectFeedbackImagesFromPhotoLibrary : AppIntent

    data class SelectMerchantApplicationImageCamera(
        val target: MerchantApplicationImageTarget
    ) : AppIntent

    data class SelectMerchantApplicationImageFromPhotoLibrary(
        val target: MerchantApplicationImageTarget
    ) : AppIntent

    data class SelectAcquisitionStatus(val value: String) : AppIntent
    data class SelectCommunityType(val type: String) : AppIntent
    data object SaveListingDraft : AppIntent
    data object SavePostDraft : AppIntent
}
