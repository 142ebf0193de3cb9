package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MyPostSummary

// Holds, among others, the intent variants that update listing, merchant
// listing, password, phone, post, profile and my-post state.
sealed interface AppIntent {
    data class UpdatePostSearch(val value: String) : AppIntent
    /**
     * Editor intents carry a complete state snapshot rather than a single changed field, so each
     * dispatch supplies every field of that editor.
     */
    data class UpdatePostEditor(val value: PostEditorState) : AppIntent
    data class UpdatePostComment(val value: String) : AppIntent
    data class UpdatePostReportDescription(val value: String) : AppIntent
    data class ViewMyPost(val post: MyPostSummary) : AppIntent
    data class UpdateMyPostsSearch(val value: String) : AppIntent
    data class UpdateProfileEditor(val value: ProfileEditorState) : AppIntent
    data class UpdateListingEditor(val value: ListingEditorState) : AppIntent
    data class UpdateListingSearch(val value: String) : AppIntent
    data class UpdateMerchantListingSearch(val value: String) : AppIntent
    /**
     * The amounts arrive as raw typed text, not numbers. Nothing here parses them, so empty or
     * non-numeric input reaches the handler unchanged.
     */
    data class UpdateMerchantListingPrice(val value: String) : AppIntent
    data class UpdateMerchantListingCostAmount(val value: String) : AppIntent
    data class UpdateMerchantListingCostPurpose(val value: String) : AppIntent
    data class UpdateMerchantListingDelistAmount(val value: String) : AppIntent
    data class UpdatePasswordEditor(val value: PasswordEditorState) : AppIntent
    data class UpdatePhoneAuth(val value: PhoneAuthEditorState) : AppIntent
    data class UpdatePhoneBinding(val value: PhoneBindingEditorState) : AppIntent
}
