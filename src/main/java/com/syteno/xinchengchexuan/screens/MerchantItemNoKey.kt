/*
 * Key function that returns null for every item, whatever its value.
 */
package com.syteno.xinchengchexuan.screens

internal object MerchantItemNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
