/*
 * Shows a network image through Coil's AsyncImage using an ImageLoader that the caller supplies.
 * It also keeps one XccxImageCacheController per context and cache directory path across
 * recompositions.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import coil3.compose.AsyncImage

@Composable
fun rememberXccxImageCacheController(cacheDirectoryPath: String): XccxImageCacheController {
    val context = LocalContext.current
    // The controller is rebuilt only when the context or the path changes; on other recompositions
    // the same instance comes back.
    return remember(context, cacheDirectoryPath) {
        XccxImageCacheController(context, cacheDirectoryPath)
    }
}

@Composable
fun XccxNetworkImage(
    imageUrl: String,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    onError: () -> Unit = {},
) {
    AsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        onError = { onError() },
        contentScale = contentScale,
    )
}
