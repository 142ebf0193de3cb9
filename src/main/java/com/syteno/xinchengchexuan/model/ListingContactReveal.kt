/*
 * Immutable record of four strings about a listing contact, encoded and decoded with
 * kotlinx.serialization.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingContactReveal(
    val channel: String,
    val contactName: String,
    val contactValue: String,
    val action: String,
)
