/*
 * Pairs a numeric identifier with a message string.
 */
package com.syteno.xinchengchexuan.app

data class AppNotice(
    val id: Long,
    val message: String
)
