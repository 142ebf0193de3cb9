package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.ShareChannel

/**
 * Sealed, so a `when` over AppIntent without an else branch must cover every case, and adding a
 * case breaks compilation until it is handled.
 */
sealed interface AppIntent {
    data class SelectTab(val tab: MainTab) : AppIntent
    data class SelectRegion(val region: AppRegionSelection) : AppIntent

    /**
     * Actions without a payload are single instances that compare equal only to themselves.
     */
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
     * Both dates default to null, so a range can be sent alone.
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
    data class SelectPostReportReason(val value: String) : AppIntent
}
