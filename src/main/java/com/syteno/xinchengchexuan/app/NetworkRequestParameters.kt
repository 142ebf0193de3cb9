/*
 * Serializable request parameters: each query key maps to a list of values, and the JSON body
 * defaults to null.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class NetworkRequestParameters(
    val query: Map<String, List<String>>,
    val body: JsonElement? = null
)
