/*
 * Keeps one in-memory consent record for the "privacy_policy" type only; other types always read
 * as null, and writes to them are ignored.
 */
package com.syteno.xinchengchexuan.app

object UnavailableAgreementConsentStore : AgreementConsentStore {
    /**
     * Starts non-null, so a read before any write still returns a record; only clear sets it to
     * null.
     */
    private var previewPrivacyConsent: AgreementConsent? = AgreementConsent("preview", false)

    override fun read(type: String): AgreementConsent? {
        return if (type == "privacy_policy") previewPrivacyConsent else null
    }

    override fun write(type: String, consent: AgreementConsent) {
        if (type == "privacy_policy") {
            previewPrivacyConsent = consent
        }
    }

    override fun clear() {
        previewPrivacyConsent = null
    }
}
