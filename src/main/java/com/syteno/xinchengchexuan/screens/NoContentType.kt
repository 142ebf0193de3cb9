/*
 * Content-type function that ignores its input and always returns null.
 */
package com.syteno.xinchengchexuan.screens

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
