/*
 * Click handler bound to one post; each call dispatches navigation to that post's detail route,
 * keyed by its postId.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.model.PublicPost

internal class MerchantPostClick(
    private val dispatch: (AppIntent) -> Unit,
    private val post: PublicPost,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.Navigate(AppRoute.PostDetail(post.postId)))
    }
}
