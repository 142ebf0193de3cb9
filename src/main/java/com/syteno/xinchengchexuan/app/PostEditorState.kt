/*
 * Holds the post editor's input as an immutable serializable snapshot; every field has a default,
 * so PostEditorState() gives an empty state, and changes require copy().
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs a serializer for each property type, so PostImageState must be
 * serializable as well.
 */
@Serializable
data class PostEditorState(
    val postType: String = "normal",
    val title: String = "",
    val content: String = "",
    val wantedVehicleModel: String = "",
    val wantedMileageLimit: String = "",
    val budgetMinWan: String = "",
    val budgetMaxWan: String = "",
    val wantedYearStart: String = "",
    val wantedYearEnd: String = "",
    val wantedEnergyType: String = "",
    val region: String = "",
    val personalVehicleModel: String = "",
    val personalRegistrationYear: String = "",
    val personalMileage: String = "",
    val personalExpectedPrice: String = "",
    val privacyAccepted: Boolean = false,
    val postId: String? = null,
    val images: List<PostImageState> = emptyList(),
)
