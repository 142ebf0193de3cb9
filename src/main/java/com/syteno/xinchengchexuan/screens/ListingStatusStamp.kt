/*
 * Defines four fixed status constants for a listing stamp.
 */
package com.syteno.xinchengchexuan.screens

enum class ListingStatusStamp {
    MembershipExpired,
    OffSale,
    Sold,
    Scrapped
}
