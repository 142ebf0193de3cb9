/*
 * Immutable display data for one recent post: its type label, title and metadata text.
 */
package com.syteno.xinchengchexuan.app

data class AccountRecentPostState(
    val typeLabel: String,
    val title: String,
    val metadata: String,
)
