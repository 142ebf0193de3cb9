/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.syteno.xinchengchexuan.screens

private object LocationCityNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
