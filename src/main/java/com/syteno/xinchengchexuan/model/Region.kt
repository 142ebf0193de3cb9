/*
 * Serializable region record with no defaults; only parentCode accepts a JSON null value.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class Region(
    val code: String,
    val name: String,
    val level: Int,
    val parentCode: String?,
    val sortOrder: Int,
)
