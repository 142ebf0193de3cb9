/*
 * Content-type function that returns null for every item, so all items share a single type.
 */
package com.syteno.xinchengchexuan.screens

private object ConversationMessageNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
