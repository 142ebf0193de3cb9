/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.syteno.xinchengchexuan.screens

private object NotificationListNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
