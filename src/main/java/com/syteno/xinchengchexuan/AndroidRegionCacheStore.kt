/*
 * Keeps the region data cache in its own MMKV store: a version string and a JSON body written as a
 * pair, plus a last-selection value written on its own. Size is the sum of the files in the app's
 * mmkv directory whose names start with the store ID.
 */
package com.syteno.xinchengchexuan

import android.content.Context
import com.tencent.mmkv.MMKV
import com.syteno.xinchengchexuan.app.RegionCacheStore
import java.io.File

class AndroidRegionCacheStore(context: Context) : RegionCacheStore {
    private val storage = MMKV.mmkvWithID(
        "xccx-http-cache-regions",
        MMKV.SINGLE_PROCESS_MODE,
    )
    private val storageDirectory = File(context.filesDir, "mmkv")

    override fun readVersion(): String? = storage.decodeString(versionKey)

    override fun readJson(): String? = storage.decodeString(bodyKey)

    override fun readLastSelection(): String? = storage.decodeString(lastSelectionKey)

    /**
     * Each key is encoded separately. A key that was never written reads back as null, so readers
     * must handle either value being absent.
     */
    override fun write(version: String, json: String) {
        storage.encode(versionKey, version)
        storage.encode(bodyKey, json)
    }

    override fun writeLastSelection(value: String) {
        storage.encode(lastSelectionKey, value)
    }

    /**
     * clearAll wipes every key in this store, including the last selection, not only the cached
     * body.
     */
    override fun clear() {
        storage.clearAll()
    }

    override fun sizeBytes(): Long =
        storageDirectory.walkTopDown()
            .filter { file -> file.isFile && file.name.startsWith("xccx-http-cache-regions") }
            .sumOf(File::length)

    companion object {
        private const val versionKey = "version"
        private const val bodyKey = "body"
        private const val lastSelectionKey = "last_selection"
    }
}
