/*
 * Serializable wrapper whose only field is a list of CurrentAgreement entries.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrentAgreements(
    val agreements: List<CurrentAgreement>
)
