/*
 * Serializable brand record: a code, a name and a nullable initial letter.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleBrand(
    val code: String,
    val name: String,
    val initialLetter: String?,
)
