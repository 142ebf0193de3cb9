/*
 * Reports fixed runtime values (version "0.0.0", code 0, platform "android", zero cache bytes),
 * and clearing the cache or opening a URL does nothing.
 */
package com.syteno.xinchengchexuan.app

internal class UnavailableAppRuntimeInfo : AppRuntimeInfo {
    override val versionName: String = "0.0.0"
    override val versionCode: Long = 0
    override val platformCode: String = "android"
    override val imageCacheSizeBytes: Long = 0L

    override fun clearImageCache() = Unit

    override fun openExternalUrl(url: String) = Unit
}
