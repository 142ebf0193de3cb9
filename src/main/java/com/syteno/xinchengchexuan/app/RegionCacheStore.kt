/*
 * Interface for a versioned JSON cache with clear and size queries; the last-selection methods
 * default to storing nothing.
 */
package com.syteno.xinchengchexuan.app

interface RegionCacheStore {
    fun readVersion(): String?

    fun readJson(): String?

    fun write(
        version: String,
        json: String,
    )

    fun clear()

    fun sizeBytes(): Long

    fun readLastSelection(): String? = null

    fun writeLastSelection(value: String) = Unit
}
