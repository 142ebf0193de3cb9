/*
 * Storage contract for cached vehicle attribute JSON, written in one call together with its
 * version string.
 */
package com.syteno.xinchengchexuan.app

interface VehicleAttributeCacheStore {
    fun readJson(): String?

    fun readVersion(): String?

    fun write(
        version: String,
        json: String,
    )

    fun clear()

    fun sizeBytes(): Long
}
