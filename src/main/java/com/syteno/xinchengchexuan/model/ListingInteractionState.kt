/*
 * Holds one listing's favorite flag as a kotlinx.serialization-encodable data class.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingInteractionState(
    val isFavorite: Boolean
)
