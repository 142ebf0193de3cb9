package com.syteno.xinchengchexuan

import kotlinx.serialization.encodeToString

/**
 * Uses the shared XccxJson instance, so its settings shape the output.
 */
inline fun <reified T> T.toJson(): String = XccxJson.instance.encodeToString(this)
