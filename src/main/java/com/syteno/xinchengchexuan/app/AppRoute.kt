/*
 * Defines the closed set of screen destinations the app can navigate to. Each route is either a
 * singleton object for a screen that takes no input or a data class carrying the ids or options
 * that screen needs. Because the interface is sealed, a `when` over AppRoute can be exhaustive
 * without an else branch, so adding a route forces every such `when` to handle it. Data classes
 * compare by value, so two routes built with the same arguments are equal.
 */
package com.syteno.xinchengchexuan.app

sealed interface AppRoute {
    data object Splash : AppRoute

    data object Login : AppRoute

    data object Service : AppRoute

    /**
     * quickFilter defaults to null, so ListingSearch() and ListingSearch(null) are the same route.
     */
    data class ListingSearch(
        val quickFilter: ListingQuickFilter? = null,
    ) : AppRoute

    /**
     * source is optional; two ListingDetail routes with the same listingId but different source
     * values are not equal.
     */
    data class ListingDetail(
        val listingId: String,
        val source: ListingDetailSource? = null,
    ) : AppRoute

    data class VehicleParameters(
        val listingId: String,
    ) : AppRoute

    data object Acquisition : AppRoute

    data object Community : AppRoute

    data object PostSearch : AppRoute

    data class PostDetail(
        val postId: String,
    ) : AppRoute

    data class PublicProfile(
        val profileId: String,
    ) : AppRoute

    data object PostCreate : AppRoute

    data class PostEdit(
        val postId: String,
    ) : AppRoute

    data object Profile : AppRoute

    data object FindCarHome : AppRoute

    data object ProfileEdit : AppRoute

    data object BusinessData : AppRoute

    data object Favorites : AppRoute

    data object FavoriteListings : AppRoute

    data object Messages : AppRoute

    data class Conversation(
        val conversationId: String,
    ) : AppRoute

    data object AcquisitionResults : AppRoute

    data object AboutPlatform : AppRoute

    data object MerchantApplicationRecords : AppRoute

    data object ListingDrafts : AppRoute

    data object MerchantApplicationDetail : AppRoute

    data object PlatformRules : AppRoute

    data object HelpFeedback : AppRoute

    data object AccountManagement : AppRoute

    data object PointsHistory : AppRoute

    data object PointsRules : AppRoute

    data object MerchantBenefits : AppRoute

    data object MerchantListings : AppRoute

    data class MerchantProfile(
        val merchantId: String,
    ) : AppRoute

    data object Following : AppRoute

    data class UserProfile(
        val userId: String,
    ) : AppRoute

    data object MerchantPendingListings : AppRoute

    data object MyFeedback : AppRoute

    data object MyPosts : AppRoute

    data class MyPostDetail(
        val postId: String,
    ) : AppRoute

    data object Settings : AppRoute

    data object CostStatistics : AppRoute

    /**
     * listingId is nullable with a null default, so ListingEditor() is valid and equals
     * ListingEditor(null).
     */
    data class ListingEditor(
        val listingId: String? = null,
    ) : AppRoute

    data object PhoneBinding : AppRoute

    data object PasswordSetup : AppRoute

    data object PasswordChange : AppRoute

    data object PasswordReset : AppRoute

    /**
     * Equality depends on both fields, so the same listingId with a different listingTitle gives a
     * different route.
     */
    data class MerchantListingCosts(
        val listingId: String,
        val listingTitle: String,
    ) : AppRoute

    data class MerchantListingDetail(
        val listingId: String,
    ) : AppRoute

    data class MerchantVehicleParameters(
        val listingId: String,
    ) : AppRoute

    data object MembershipRenewal : AppRoute
}
