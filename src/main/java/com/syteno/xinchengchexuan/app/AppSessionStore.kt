package com.syteno.xinchengchexuan.app

/**
 * Keeps the signed-in session between launches. deviceId outlives clear(), so a device keeps its
 * identity across sign-outs.
 */
interface AppSessionStore {
    val deviceId: String

    fun read(): StoredAppSession?

    fun save(session: StoredAppSession)

    fun clear()
}
