/*
 * Renders one merchant-profile post card, picked by index. Its click goes through
 * MerchantPostClick, built from the shared dispatch and the same post. The index must lie within
 * items, because items is read twice and an index outside it throws.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.PublicPost

internal class MerchantProfilePostItem(
    private val items: List<PublicPost>,
    private val imageLoader: ImageLoader,
    private val dispatch: (AppIntent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        MerchantProfilePostCard(
            post = items[index],
            imageLoader = imageLoader,
            onClick = MerchantPostClick(dispatch, items[index]),
        )
    }
}
