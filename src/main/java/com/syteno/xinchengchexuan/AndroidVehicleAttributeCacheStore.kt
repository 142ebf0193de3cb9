/*
 * Stores the vehicle attribute cache as a version and JSON body pair in its own MMKV store, with
 * no last-selection value.
 */
package com.syteno.xinchengchexuan

import android.content.Context
import com.tencent.mmkv.MMKV
import com.syteno.xinchengchexuan.app.VehicleAttributeCacheStore
import java.io.File

class AndroidVehicleAttributeCacheStore(context: Context) : VehicleAttributeCacheStore {
    private val storage = MMKV.mmkvWithID(
        "xccx-http-cache-vehicle-attributes",
        MMKV.SINGLE_PROCESS_MODE,
    )
    private val storageDirectory = File(context.filesDir, "mmkv")

    override fun readVersion(): String? = storage.decodeString("version")

    override fun readJson(): String? = storage.decodeString("body")

    override fun write(version: String, json: String) {
        storage.encode("version", version)
        storage.encode("body", json)
    }

    override fun clear() {
        storage.clearAll()
    }

    /**
     * Sums every file under the mmkv directory whose name starts with the store ID, so companion
     * files that share that prefix are counted too.
     */
    override fun sizeBytes(): Long =
        storageDirectory.walkTopDown()
            .filter { file -> file.isFile && file.name.startsWith("xccx-http-cache-vehicle-attributes") }
            .sumOf(File::length)
}
