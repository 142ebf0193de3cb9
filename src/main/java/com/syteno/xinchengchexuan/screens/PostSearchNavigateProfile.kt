/*
 * Click handler that dispatches navigation to the route toProfileRoute builds from the captured
 * post's author.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.PublicPost

internal class PostSearchNavigateProfile(
    private val dispatch: (AppIntent) -> Unit,
    private val post: PublicPost,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.Navigate(toProfileRoute(post.author)))
    }
}
