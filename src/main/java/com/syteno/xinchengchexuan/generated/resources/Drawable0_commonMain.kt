/*
 * Declares each image of the common resource set as a lazily built DrawableResource on
 * Res.drawable, plus a collector that gathers all ten into a map keyed by name. Each resource
 * pairs an id of the form drawable:<name> with one variant whose qualifier set is empty, so that
 * file serves every configuration.
 */
@file:OptIn(InternalResourceApi::class)

package com.syteno.xinchengchexuan.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must stay equal to the prefix that Res.readBytes and Res.getUri prepend. Otherwise the
 * paths stored here and the paths read through Res point to different places.
 */
private const val MD: String = "composeResources/com.syteno.xinchengchexuan.generated.resources/"

/**
 * The value is built on first access and then cached. The id drawable:brand_logo is the
 * collector's map key with the kind put in front.
 */
internal val Res.drawable.brand_logo: DrawableResource by lazy {
      DrawableResource(
    "drawable:brand_logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/brand_logo.png", -1, -1),
    )
)
    }

/**
 * The property and id use an underscore, but the file is compose-multiplatform.xml with a hyphen
 * and is the only XML entry; the path, not the name, picks the file.
 */
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
    }

internal val Res.drawable.logo_solid: DrawableResource by lazy {
      DrawableResource(
    "drawable:logo_solid",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_solid.png", -1, -1),
    )
)
    }

internal val Res.drawable.logo_transparent: DrawableResource by lazy {
      DrawableResource(
    "drawable:logo_transparent",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_transparent.png", -1, -1),
    )
)
    }

internal val Res.drawable.merchant_badge_background: DrawableResource by lazy {
      DrawableResource(
    "drawable:merchant_badge_background",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/merchant_badge_background.png", -1, -1),
    )
)
    }

internal val Res.drawable.splash_brand_lockup: DrawableResource by lazy {
      DrawableResource(
    "drawable:splash_brand_lockup",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/splash_brand_lockup.png", -1, -1),
    )
)
    }

internal val Res.drawable.stamp_membership_expired: DrawableResource by lazy {
      DrawableResource(
    "drawable:stamp_membership_expired",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/stamp_membership_expired.png", -1, -1),
    )
)
    }

internal val Res.drawable.stamp_off_sale: DrawableResource by lazy {
      DrawableResource(
    "drawable:stamp_off_sale",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/stamp_off_sale.png", -1, -1),
    )
)
    }

internal val Res.drawable.stamp_scrapped: DrawableResource by lazy {
      DrawableResource(
    "drawable:stamp_scrapped",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/stamp_scrapped.png", -1, -1),
    )
)
    }

internal val Res.drawable.stamp_sold: DrawableResource by lazy {
      DrawableResource(
    "drawable:stamp_sold",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/stamp_sold.png", -1, -1),
    )
)
    }

/**
 * This reads every property above, so it forces all ten lazy initialisers. Because put replaces an
 * existing entry with the same key, a repeat call leaves the map the same size.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("brand_logo", Res.drawable.brand_logo)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("logo_solid", Res.drawable.logo_solid)
  map.put("logo_transparent", Res.drawable.logo_transparent)
  map.put("merchant_badge_background", Res.drawable.merchant_badge_background)
  map.put("splash_brand_lockup", Res.drawable.splash_brand_lockup)
  map.put("stamp_membership_expired", Res.drawable.stamp_membership_expired)
  map.put("stamp_off_sale", Res.drawable.stamp_off_sale)
  map.put("stamp_scrapped", Res.drawable.stamp_scrapped)
  map.put("stamp_sold", Res.drawable.stamp_sold)
}
