/*
 * Builds display strings for a commerce price held in a LoadState. The price is read only from a
 * Content state; the amount text prefixes a yen sign, and the rule text shows price, optional
 * suffix and duration in days. Every other state falls back to one text for Error and another for
 * anything else.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.model.CommercePrice

fun currentCommercePrice(priceState: LoadState<CommercePrice>): CommercePrice? =
    (priceState as? LoadState.Content)?.value

fun commercePriceAmountText(priceState: LoadState<CommercePrice>): String =
    currentCommercePrice(priceState)?.let { "¥${trimCommercePriceTrailingZeros(it.priceText)}" }
        ?: priceUnavailableText(priceState)

fun commercePriceRuleText(priceState: LoadState<CommercePrice>, suffix: String = ""): String =
    currentCommercePrice(priceState)?.let {
        "${trimCommercePriceTrailingZeros(it.priceText)} 元$suffix / ${it.durationDays} 天"
    } ?: priceUnavailableText(priceState)

// Drops trailing zeros of the fractional part, and the dot when nothing remains after it.
private fun trimCommercePriceTrailingZeros(value: String): String {
    val trimmed = value.trim()
    val decimalIndex = trimmed.indexOf('.')
    if (decimalIndex < 0) return trimmed

    val integerPart = trimmed.substring(0, decimalIndex)
    // For example, "12.50" yields "12" and "5", giving "12.5"; "30.00" leaves an empty fraction
    // and returns "30".
    val fractionalPart = trimmed.substring(decimalIndex + 1).trimEnd('0')
    return if (fractionalPart.isEmpty()) integerPart else "$integerPart.$fractionalPart"
}

/**
 * Reached whenever no Content value exists, so any non-Error state gets the second text.
 */
private fun priceUnavailableText(priceState: LoadState<CommercePrice>): String =
    if (priceState is LoadState.Error) "价格暂不可用" else "价格加载中"
