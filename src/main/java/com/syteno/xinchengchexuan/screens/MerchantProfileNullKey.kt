/*
 * Key function that ignores its item and always returns null.
 */
package com.syteno.xinchengchexuan.screens

private object MerchantProfileNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
