/*
 * Supplies the Android side of the shared platform functions: fixed API base URLs, a debug base
 * URL override kept in an MMKV store, a consent version stamp taken from the current Shanghai
 * time, chunked network logging, and empty runtime info and store URL. The read and write
 * functions for the debug URL use the same store id and key, declared at the bottom, so a value
 * written by one is what the other returns.
 */
package com.syteno.xinchengchexuan

import android.util.Log
import com.tencent.mmkv.MMKV
import com.syteno.xinchengchexuan.app.AppRuntimeInfo
import com.syteno.xinchengchexuan.app.NativeShareMaterialLauncher
import com.syteno.xinchengchexuan.app.UnavailableAppRuntimeInfo
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

actual fun getPlatform(): Platform = AndroidPlatform()

actual fun defaultApiBaseUrl(): String = "https://app.example"

actual fun defaultDebugApiBaseUrl(): String = "http://192.168.1.39:20520"

actual fun readDebugApiBaseUrl(): String? {
    return MMKV
        .mmkvWithID(debugHostStorageId, MMKV.SINGLE_PROCESS_MODE)
        .decodeString(debugHostKey)
}

/**
 * Null, empty or whitespace-only input removes the key instead of storing it, so a blank URL is
 * never persisted.
 */
actual fun writeDebugApiBaseUrl(value: String?) {
    val store = MMKV.mmkvWithID(debugHostStorageId, MMKV.SINGLE_PROCESS_MODE)
    if (value.isNullOrBlank()) {
        store.removeValueForKey(debugHostKey)
    } else {
        store.encode(debugHostKey, value)
    }
}

/**
 * Produces twelve digits from year down to minute, so every call within the same Shanghai minute
 * returns the same string.
 */
actual fun currentAgreementConsentVersion(): String {
    return LocalDateTime
        .now(ZoneId.of("Asia/Shanghai"))
        .format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
}

/**
 * Messages longer than 900 characters are logged as consecutive pieces under the same tag, e.g.
 * 2000 characters become 900, 900 and 200; exactly 900 is logged once.
 */
actual fun logAppNetwork(message: String) {
    if (message.length <= appNetworkLogChunkLength) {
        Log.i(appNetworkLogTag, message)
        return
    }
    var start = 0
    while (start < message.length) {
        val end = minOf(start + appNetworkLogChunkLength, message.length)
        Log.i(appNetworkLogTag, message.substring(start, end))
        start = end
    }
}

internal actual fun defaultAppRuntimeInfo(
    nativeShareLauncher: NativeShareMaterialLauncher,
): AppRuntimeInfo {
    return UnavailableAppRuntimeInfo()
}

actual fun defaultAppStoreUrl(): String? = null

private const val debugHostStorageId = "xccx-debug-host"
private const val debugHostKey = "api_base_url"
private const val appNetworkLogTag = "XccxHttp"
private const val appNetworkLogChunkLength = 900
