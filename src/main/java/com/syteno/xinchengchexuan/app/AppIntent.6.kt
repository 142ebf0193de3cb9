package com.syteno.xinchengchexuan.app

/**
 * Sealed, so every exhaustive `when` over AppIntent must handle each case below; adding an intent
 * stops such code compiling until it does.
 */
sealed interface AppIntent {
    /**
     * Intents without a payload are data objects: a single instance each, equal by type, with a
     * readable toString.
     */
    data object SelectVehicleLicenseCamera : AppIntent
    data object SelectVehicleLicenseFromPhotoLibrary : AppIntent
    data object SendPasswordResetCode : AppIntent

    data object SendPhoneBindingCode : AppIntent

    data object SendPhoneRegistrationCode : AppIntent
    data object SubmitListing : AppIntent
    data object SubmitListingSearch : AppIntent
    data object StartMerchantListingShare : AppIntent
    data class ShowNotice(val message: String) : AppIntent
    data object SubmitFeedback : AppIntent
    data object SubmitAcquisition : AppIntent
    data class SelectWechatBindingAction(val action: WechatBindingAction) : AppIntent
    data object StartWechatLogin : AppIntent
    data class SetNotificationEnabled(val enabled: Boolean) : AppIntent
    data class SetFollowingFilter(val targetType: String?) : AppIntent
    data class SetPhoneAuthMode(val mode: PhoneAuthMode) : AppIntent
    data class SetPostCommentSort(val sort: String) : AppIntent
    data class SetPostFavorite(val postId: String, val active: Boolean) : AppIntent
    data class StartCommentReply(val commentId: String?) : AppIntent
    data class SendTencentImText(val userId: String, val text: String) : AppIntent
    data class SendTencentImLocalImage(val userId: String, val localImageUrl: String) : AppIntent

}
