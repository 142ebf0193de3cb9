/*
 * Serializable request body that carries only the id of the salesperson to bind.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class BindSalespersonPayload(
    val salespersonId: String,
)
