/*
 * Default content-type function that returns null for every item given.
 */
package com.syteno.xinchengchexuan.screens

object UserProfilePostsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
