/*
 * A serializable record that ties a salesperson id to a display name and a boundAt string.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class SalespersonBinding(
    val salespersonId: String,
    val displayName: String,
    val boundAt: String,
)
