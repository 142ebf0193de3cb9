/*
 * Click handler that dispatches navigation to the post detail route for the captured post's
 * postId. Each card gets its own instance.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.model.PublicPost

internal class PostSearchNavigatePost(
    private val dispatch: (AppIntent) -> Unit,
    private val post: PublicPost,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.Navigate(AppRoute.PostDetail(postId = post.postId)))
    }
}
