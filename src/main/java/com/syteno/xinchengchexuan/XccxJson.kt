package com.syteno.xinchengchexuan

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Uses the shared XccxJson instance, so its settings shape the output.
 */
inline fun <reified T> T.toJson(): String = XccxJson.instance.encodeToString(this)

object XccxJson {
    // The backend adds fields over time; unknown keys and absent nullable fields must not fail a response.
    val instance: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
