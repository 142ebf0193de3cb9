/*
 * Region cache that stores nothing: reads return null, size is zero, and write and clear are
 * ignored.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableRegionCacheStore : RegionCacheStore {
    override fun clear() = Unit

    override fun readVersion(): String? = null

    override fun readJson(): String? = null

    override fun sizeBytes(): Long = 0L

    override fun write(version: String, json: String) = Unit
}
