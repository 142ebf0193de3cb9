/*
 * Keeps agreement consents in a single-process MMKV store under two keys per agreement type, the
 * version string and a pending-server flag, and clear erases every type at once.
 */
package com.syteno.xinchengchexuan

import com.tencent.mmkv.MMKV
import com.syteno.xinchengchexuan.app.AgreementConsent
import com.syteno.xinchengchexuan.app.AgreementConsentStore

class AndroidAgreementConsentStore : AgreementConsentStore {
    private val storage = MMKV.mmkvWithID(storageId, MMKV.SINGLE_PROCESS_MODE)

    override fun read(type: String): AgreementConsent? =
        storage.decodeString("$type.version")?.let {
            // A missing pending flag reads as false, so only the version key decides whether a
            // consent exists.
            AgreementConsent(it, storage.decodeBool("$type.pending_server_version", false))
        }

    override fun write(type: String, consent: AgreementConsent) {
        storage.encode("$type.version", consent.version)
        storage.encode("$type.pending_server_version", consent.pendingServerVersion)
    }

    override fun clear() {
        storage.clearAll()
    }

    private companion object {
        const val storageId = "xccx-agreement-consents"
    }
}
