/*
 * Wraps one Coil ImageLoader, built at construction with a disk cache in the given directory when
 * a path is supplied. It also offers a call that empties both the memory and disk caches.
 */
package com.syteno.xinchengchexuan.components

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import okio.Path.Companion.toPath

class XccxImageCacheController(
    context: Context,
    cacheDirectoryPath: String?
) {
    val imageLoader: ImageLoader = ImageLoader.Builder(context).apply {
        // A null or blank path skips the disk cache setup here entirely.
        if (!cacheDirectoryPath.isNullOrBlank()) {
            diskCache {
                DiskCache.Builder()
                    .directory(cacheDirectoryPath.toPath())
                    .build()
            }
        }
    }.build()

    // 清理内存和磁盘缓存。

    fun clearCaches() {
        // Either cache may be absent, so each one is cleared through a safe call.
        imageLoader.memoryCache?.clear()
        imageLoader.diskCache?.clear()
    }
}
