/*
 * Stores consents keyed by agreement type string; read may return null, and clear drops all
 * entries.
 */
package com.syteno.xinchengchexuan.app

interface AgreementConsentStore {
    fun read(type: String): AgreementConsent?
    fun write(type: String, consent: AgreementConsent)
    fun clear()
}
