/*
 * Keeps no session: read always returns null, save and clear do nothing, and deviceId is one fixed
 * string.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableAppSessionStore : AppSessionStore {
    override val deviceId: String = "unavailable-device-identifier"

    override fun read(): StoredAppSession? = null

    override fun save(session: StoredAppSession) = Unit

    override fun clear() = Unit
}
