/*
 * Builds the debug API base URL by checking a stored raw value and falling back to the platform
 * default when it is unusable. The expect declarations are filled in by each platform target.
 */
package com.syteno.xinchengchexuan

import com.syteno.xinchengchexuan.app.AppRuntimeInfo
import com.syteno.xinchengchexuan.app.NativeShareMaterialLauncher

interface Platform {
    val name: String
}

/**
 * Trims the value and requires http or https, ignoring case, with no inner whitespace. The host
 * part, the text after :// up to the first /, ? or #, must not be empty, "." or "..". Trailing
 * slashes are removed.
 */
fun normalizeDebugApiBaseUrl(rawValue: String?): String? {
    val value = rawValue?.trim()?.takeIf(String::isNotEmpty) ?: return null
    if (value.any(Char::isWhitespace)) {
        return null
    }
    val isHttpUrl = value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true)
    if (!isHttpUrl) {
        return null
    }
    val authority = value
        .substringAfter("://", "")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    if (authority.isEmpty() || authority == "." || authority == "..") {
        return null
    }
    return value.trimEnd('/')
}

fun debugApiBaseUrlOrDefault(): String {
    val configuredValue = readDebugApiBaseUrl()
    // A null, blank or rejected stored value falls back to defaultDebugApiBaseUrl.
    return normalizeDebugApiBaseUrl(configuredValue) ?: defaultDebugApiBaseUrl()
}

expect fun getPlatform(): Platform

expect fun defaultApiBaseUrl(): String

expect fun defaultDebugApiBaseUrl(): String

expect fun readDebugApiBaseUrl(): String?

expect fun writeDebugApiBaseUrl(value: String?)

expect fun currentAgreementConsentVersion(): String

expect fun logAppNetwork(message: String)

internal expect fun defaultAppRuntimeInfo(nativeShareLauncher: NativeShareMaterialLauncher): AppRuntimeInfo

expect fun defaultAppStoreUrl(): String?
