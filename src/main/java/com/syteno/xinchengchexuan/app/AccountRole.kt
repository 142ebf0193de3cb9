/*
 * Two account kinds: an ordinary user or a merchant.
 */
package com.syteno.xinchengchexuan.app

enum class AccountRole {
    USER,
    MERCHANT,
}
