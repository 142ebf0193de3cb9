/*
 * Names the two application images: storefront and business license.
 */
package com.syteno.xinchengchexuan.app

enum class MerchantApplicationImageTarget {
    STOREFRONT,
    BUSINESS_LICENSE
}
