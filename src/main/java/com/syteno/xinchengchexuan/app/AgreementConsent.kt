/*
 * Pairs an agreement version string with a pendingServerVersion flag.
 */
package com.syteno.xinchengchexuan.app

data class AgreementConsent(
    val version: String,
    val pendingServerVersion: Boolean,
)
