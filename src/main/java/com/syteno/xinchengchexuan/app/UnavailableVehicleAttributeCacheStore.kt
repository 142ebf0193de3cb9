/*
 * Vehicle attribute cache that keeps nothing: version and JSON reads return null, size is zero,
 * and write and clear do nothing.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableVehicleAttributeCacheStore : VehicleAttributeCacheStore {
    override fun clear() = Unit

    override fun readVersion(): String? = null

    override fun readJson(): String? = null

    override fun sizeBytes(): Long = 0L

    override fun write(version: String, json: String) = Unit
}
