/*
 * Adds one lazy-list row per SimilarListing, each drawn as an AcquisitionVehicleCard that shares
 * the same status, regions and image loader.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListScope

import coil3.ImageLoader

import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.SimilarListing

fun LazyListScope.acquisitionResultItems(
    items: List<SimilarListing>,
    status: String,
    regions: List<Region>,
    imageLoader: ImageLoader,
    key: ((item: SimilarListing) -> Any)? = null,
) {
    // With no key function, no key lookup is passed, and every row's content type is null.
    items(
        count = items.size,
        key = key?.let { AcquisitionResultsScreenKeyLookup(it, items) },
        contentType = AcquisitionResultsScreenContentTypeLookup(AcquisitionResultsScreenDefaultKey, items),
    ) { index ->
        AcquisitionVehicleCard(items[index], status, regions, imageLoader)
    }
}
