/*
 * Declares the platform services the app calls: version and cache sizes, cache and draft clearing,
 * opening URLs, sharing and copying text, draft and search-history storage, and notification
 * permission. Most members have default bodies that do nothing, return null, zero or true, or
 * fail, so an implementation must supply only the six abstract members.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.SharePreparationProgress
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.net.ProtocolException

interface AppRuntimeInfo {
    val versionName: String
    val versionCode: Long
    val platformCode: String
    val imageCacheSizeBytes: Long
    val imageCacheDirectoryPath: String? get() = null
    val httpCacheSizeBytes: Long get() = 0L
    val draftSizeBytes: Long get() = 0L

    fun clearImageCache()
    fun clearHttpCache() = Unit
    fun clearDrafts() = Unit
    fun openExternalUrl(url: String)
    fun shareText(title: String, text: String) = Unit

    /**
     * Default returns a failed Result holding UnsupportedOperationException and never calls
     * onProgress.
     */
    suspend fun downloadAndOpenExternalFile(
        url: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> }
    ): Result<Unit> = Result.failure(UnsupportedOperationException("当前平台不支持直接下载文件"))

    /**
     * Default ignores channel, imageUrls and onProgress, and calls shareText only when
     * awaitShareStart returns true, which its own default does.
     */
    @Throws(FileNotFoundException::class, MalformedURLException::class, ProtocolException::class)
    suspend fun shareMaterial(
        channel: ShareChannel,
        title: String,
        text: String,
        imageUrls: List<String> = emptyList(),
        onProgress: (SharePreparationProgress) -> Unit = {},
        awaitShareStart: suspend () -> Boolean = { true }
    ) {
        if (awaitShareStart()) shareText(title, text)
    }
    fun copyText(text: String) = Unit

    /**
     * Drafts and search history are passed as JSON strings; every default read returns null.
     */
    fun readListingDraft(): String? = null
    fun writeListingDraft(json: String) = Unit
    fun clearListingDraft() = Unit
    fun readPostDraft(): String? = null
    fun writePostDraft(json: String) = Unit
    fun readPostSearchHistory(): String? = null
    fun writePostSearchHistory(json: String) = Unit
    fun readNotificationPermissionPromptAtMillis(): Long? = null
    fun writeNotificationPermissionPromptAtMillis(timestampMillis: Long) = Unit
    suspend fun isNotificationPermissionGranted(): Boolean = true
    /**
     * Default only reports the current state, so with no overrides it returns true.
     */
    suspend fun requestNotificationPermission(): Boolean = isNotificationPermissionGranted()
    fun openNotificationSettings() = Unit
}
