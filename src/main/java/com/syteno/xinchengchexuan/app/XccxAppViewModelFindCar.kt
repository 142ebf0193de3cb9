/*
 * Extension functions on XccxAppViewModel that run the find-car screens: each launches repository
 * calls in scope and writes the results into mutableState through update. Opening home starts
 * three coroutines at once, and only the region chain is ordered: regions, then the stored city,
 * then the featured feed. Each paged list keeps a next cursor, a has-more flag and an in-flight
 * flag. Load-more reads these flags, fetches the next page and appends it only if the city,
 * filters or merchant still match the request. createConversationForListing stores a merchant user
 * id against a listing id in state, and recordListingImContactOnce removes that entry when it
 * records the contact.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.RevealListingContactPayload
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Find a car: the home feed and its city, listing search and filters, listing detail and
 * parameters, favourite, contact and chat, and the merchant storefront.
 */
internal fun XccxAppViewModel.loadFindCarHome() {
    // The feed waits for the regions so the remembered city can be restored first.
    scope.launch {
        loadRegions()
        restoreLastRegion()
        loadFeaturedListings()
    }
    // Attributes and filters load alongside the region chain, with no order between them.
    scope.launch { loadVehicleAttributes() }
    scope.launch {
        val filters = repository.getListingFilters()
        mutableState.update { it.copy(listingFilters = filters.toLoadState()) }
    }
}

/** Loads what a find-car route shows when it is opened; the detail screen asks for its own. */
internal fun XccxAppViewModel.loadFindCarRoute(route: AppRoute) {
    // Only these three routes load anything here; every other route is left to its own screen.
    when (route) {
        is AppRoute.ListingSearch -> {
            // The typed keyword is cleared each time the search route opens, before the quick
            // filter is turned into filters.
            mutableState.update { it.copy(listingSearchQuery = "") }
            loadListings(route.quickFilter.toListingSearchFilters(mutableState.value))
        }
        is AppRoute.VehicleParameters -> loadVehicleParameters(route.listingId)
        is AppRoute.MerchantProfile -> loadMerchantProfile(route.merchantId)
        else -> Unit
    }
}

/**
 * The cached regions are shown first, then synced using the cached version. Updated replaces them
 * and NotModified keeps the cache. Failure shows an error only when there was no cache, so stale
 * regions stay on screen rather than being replaced by an error.
 */
private suspend fun XccxAppViewModel.loadRegions() {
    val cached = repository.getCachedAppRegions()
    if (cached != null) mutableState.update { it.copy(regions = LoadState.Content(cached.regions)) }
    when (val result = repository.syncAppRegions(cached?.version)) {
        is AppRegionsResult.Updated -> mutableState.update { it.copy(regions = LoadState.Content(result.data.regions)) }
        is AppRegionsResult.NotModified -> Unit
        is AppRegionsResult.Failure -> if (cached == null) {
            mutableState.update { it.copy(regions = LoadState.Error(result.message, result.retryable, result.requestId)) }
        }
    }
}

/**
 * This is the same cache-then-sync pattern as loadRegions, applied to vehicle attributes.
 */
private suspend fun XccxAppViewModel.loadVehicleAttributes() {
    val cached = repository.getCachedVehicleAttributes()
    if (cached != null) mutableState.update { it.copy(vehicleAttributes = LoadState.Content(cached)) }
    when (val result = repository.syncVehicleAttributes(cached?.version)) {
        is AppVehicleAttributesResult.Updated -> mutableState.update { it.copy(vehicleAttributes = LoadState.Content(result.data)) }
        is AppVehicleAttributesResult.NotModified -> Unit
        is AppVehicleAttributesResult.Failure -> if (cached == null) {
            mutableState.update { it.copy(vehicleAttributes = LoadState.Error(result.message, result.retryable, result.requestId)) }
        }
    }
}

// The last choice is kept as its city code (empty for 全国); a code no longer among the regions is dropped.
private fun XccxAppViewModel.restoreLastRegion() {
    // Any of three cases leaves the selected region as it is: the stored value fails
    // cityCodePattern, the city is missing from the regions already in state, or the city's parent
    // province is missing. That is why this runs only after loadRegions.
    val cityCode = regionCacheStore.readLastSelection()?.takeIf(cityCodePattern::matches) ?: return
    val regions = mutableState.value.regions.contentOrEmpty()
    val city = regions.firstOrNull { it.code == cityCode } ?: return
    val province = regions.firstOrNull { it.code == city.parentCode } ?: return
    val selection = AppRegionSelection(province.code, province.name, city.code, city.name)
    mutableState.update { it.copy(selectedRegion = selection, lastUsedRegion = selection) }
}

internal fun XccxAppViewModel.selectRegion(region: AppRegionSelection) {
    // A selection without a city code is stored as an empty string, the same value
    // restoreLastRegion reads back.
    regionCacheStore.writeLastSelection(region.cityCode.orEmpty())
    mutableState.update { it.copy(selectedRegion = region, lastUsedRegion = region) }
    // Changing the city always reloads the feed from its first page.
    scope.launch { loadFeaturedListings() }
}

/**
 * Appends a page to the list already shown. If the state is not Content (Loading or Error), the
 * page starts a new list. For example, Content [a, b] plus [c] gives [a, b, c], and Loading plus
 * [c] gives [c].
 */
private fun <T> LoadState<List<T>>.plusPage(items: List<T>): LoadState<List<T>> =
    LoadState.Content((this as? LoadState.Content)?.value.orEmpty() + items)

/**
 * Gives the page only for Success; any other result yields null, which callers treat as no page.
 */
private val <T> RepositoryResult<CursorPage<T>>.page: CursorPage<T>? get() = (this as? RepositoryResult.Success)?.data

// A page that arrives after the city changed belongs to the old feed and is dropped.
private suspend fun XccxAppViewModel.loadFeaturedListings() {
    // The city is captured before the request so the answer can be checked against it later.
    val cityCode = mutableState.value.selectedRegion.cityCode
    // Clearing the cursor and has-more flag blocks loadMoreFeaturedListings until the first page
    // arrives.
    mutableState.update { it.copy(featuredListings = LoadState.Loading, featuredListingsNextCursor = null, featuredListingsHasMore = false) }
    val result = repository.getFeaturedListings(cityCode = cityCode)
    mutableState.update {
        if (it.selectedRegion.cityCode != cityCode) it
        else it.copy(featuredListings = result.toListLoadState(), featuredListingsNextCursor = result.page?.nextCursor, featuredListingsHasMore = result.page?.hasMore == true)
    }
}

internal fun XccxAppViewModel.loadMoreFeaturedListings() {
    val state = mutableState.value
    val cursor = state.featuredListingsNextCursor
    // The in-flight flag is set before the coroutine starts. A second call made before that
    // coroutine runs therefore also returns here and cannot fetch the same cursor twice.
    if (cursor == null || !state.featuredListingsHasMore || state.isLoadingMoreFeaturedListings) return
    val cityCode = state.selectedRegion.cityCode
    mutableState.update { it.copy(isLoadingMoreFeaturedListings = true) }
    scope.launch {
        val result = repository.getFeaturedListings(cityCode = cityCode, cursor = cursor)
        // A failed page keeps the old cursor and has-more flag, so the next scroll retries the
        // same page.
        if (result is RepositoryResult.Failure) showNotice(result.message)
        mutableState.update {
            val page = result.page
            // A missing page or a changed city only clears the in-flight flag; the list shown is
            // left untouched.
            if (page == null || it.selectedRegion.cityCode != cityCode) it.copy(isLoadingMoreFeaturedListings = false)
            else it.copy(
                featuredListings = it.featuredListings.plusPage(page.items),
                featuredListingsNextCursor = page.nextCursor,
                featuredListingsHasMore = page.hasMore,
                isLoadingMoreFeaturedListings = false,
            )
        }
    }
}

// The keyword and the applied filters together pick the list, in the chosen city.
private fun XccxAppViewModel.loadListings(filters: ListingSearchFilters) {
    // The city is read once here. The answer is later checked against the filters only, not
    // against the city.
    val cityCode = mutableState.value.selectedRegion.cityCode
    mutableState.update { it.copy(listingSearchFilters = filters, listings = LoadState.Loading, listingsNextCursor = null, listingsHasMore = false) }
    scope.launch {
        val result = repository.getListings(cityCode = cityCode, filters = filters)
        mutableState.update {
            // If the user searched or filtered again before this answer arrived, the filters
            // differ and this result is discarded.
            if (it.listingSearchFilters != filters) it
            else it.copy(listings = result.toListLoadState(), listingsNextCursor = result.page?.nextCursor, listingsHasMore = result.page?.hasMore == true)
        }
    }
}

internal fun XccxAppViewModel.submitListingSearch() {
    val state = mutableState.value
    // Only the keyword changes; the applied filters stay. For example, "  宝马 " is sent as "宝马".
    loadListings(state.listingSearchFilters.copy(query = state.listingSearchQuery.trim()))
}

// The sheet's filters replace the applied ones; the keyword stays.
internal fun XccxAppViewModel.applyListingFilters(filters: ListingSearchFilters) {
    loadListings(filters.copy(query = mutableState.value.listingSearchFilters.query))
}

internal fun XccxAppViewModel.loadMoreListings() {
    val state = mutableState.value
    val cursor = state.listingsNextCursor
    if (cursor == null || !state.listingsHasMore || state.isLoadingMoreListings) return
    val filters = state.listingSearchFilters
    mutableState.update { it.copy(isLoadingMoreListings = true) }
    scope.launch {
        // The city comes from the snapshot taken when load-more was called.
        val result = repository.getListings(cursor = cursor, cityCode = state.selectedRegion.cityCode, filters = filters)
        if (result is RepositoryResult.Failure) showNotice(result.message)
        mutableState.update {
            val page = result.page
            // A changed filter set means this page belongs to an older search, so it is dropped.
            if (page == null || it.listingSearchFilters != filters) it.copy(isLoadingMoreListings = false)
            else it.copy(listings = it.listings.plusPage(page.items), listingsNextCursor = page.nextCursor, listingsHasMore = page.hasMore, isLoadingMoreListings = false)
        }
    }
}

internal fun XccxAppViewModel.ensurePublicListingDetail(listingId: String, source: ListingDetailSource?) {
    val shown = (mutableState.value.listingDetail as? LoadState.Content)?.value?.listing?.listingId
    // Reopening the detail already shown skips the reload and keeps its favourite flag.
    if (shown == listingId) return
    // The favourite flag is reset to false until the interaction state arrives. For guests, or
    // when that request fails, it stays false.
    mutableState.update { it.copy(listingDetail = LoadState.Loading, isListingFavorite = false) }
    scope.launch {
        val result = repository.getListingDetail(listingId, source)
        mutableState.update { it.copy(listingDetail = result.toLoadState()) }
        val session = currentSession ?: return@launch
        val interaction = repository.getListingInteractionState(session.accessToken, listingId)
        if (interaction is RepositoryResult.Success) mutableState.update { it.copy(isListingFavorite = interaction.data.isFavorite) }
    }
}

private fun XccxAppViewModel.loadVehicleParameters(listingId: String) {
    mutableState.update { it.copy(vehicleParameters = LoadState.Loading) }
    scope.launch {
        // The parameters come from a request object called with this view model and the listing
        // id.
        val result = XccxAppViewModelListingDetailParameterResult(this@loadVehicleParameters, listingId)()
        mutableState.update { it.copy(vehicleParameters = result.toLoadState()) }
    }
}

// Favourites, contact and chat need an account; guests are sent to sign in.
internal fun XccxAppViewModel.toggleListingFavorite(listingId: String) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    val active = !mutableState.value.isListingFavorite
    mutableState.update { it.copy(isListingFavorite = active) }
    scope.launch {
        when (val result = repository.setListingFavorite(session.accessToken, listingId, active)) {
            is RepositoryResult.Success -> {
                showNotice(if (active) "已收藏" else "已取消收藏")
                // The favourites list under this detail, or already back on screen before this answer, shows what the server now holds.
                if (mutableState.value.let { AppRoute.FavoriteListings in it.backStack || it.route == AppRoute.FavoriteListings }) loadFavorites("listing")
            }
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(isListingFavorite = !active) }
                showNotice(result.message)
            }
        }
    }
}

// One key per tap: a retried request of the same tap is counted once by the server.
internal fun XccxAppViewModel.revealListingPhone(listingId: String) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    // The in-flight flag drops repeated taps until the answer arrives. It is cleared before the
    // result is handled, whichever way that goes.
    if (mutableState.value.isRevealingListingPhone) return
    mutableState.update { it.copy(isRevealingListingPhone = true) }
    scope.launch {
        // A fresh UUID is made for each tap; a retry inside repository.revealListingContact would
        // reuse this payload.
        val payload = RevealListingContactPayload(channel = "phone", idempotencyKey = UUID.randomUUID().toString())
        val result = repository.revealListingContact(session.accessToken, listingId, payload)
        mutableState.update { it.copy(isRevealingListingPhone = false) }
        when (result) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success -> with(result.data) {
                // "dial" opens the dialler with a tel: URL. Any other action copies the value to
                // the clipboard and says so.
                if (action == "dial") {
                    runtimeInfo.openExternalUrl("tel:$contactValue")
                } else {
                    runtimeInfo.copyText(contactValue)
                    showNotice("已复制${contactName}的联系方式：$contactValue")
                }
            }
        }
    }
}

// The conversation remembers its listing until the first message is sent (see below).
internal fun XccxAppViewModel.createConversationForListing(listingId: String) {
    if (currentSession == null) return navigate(AppRoute.Login)
    // The call does nothing unless the loaded detail is this listing, since the merchant's user id
    // is read from it.
    val listing = (mutableState.value.listingDetail as? LoadState.Content)?.value?.listing?.takeIf { it.listingId == listingId } ?: return
    val userId = listing.merchant.userId ?: return showNotice("该商家暂未开通私聊")
    // Entries are keyed by merchant user id. Opening a second listing of the same merchant before
    // messaging replaces the first listing id.
    mutableState.update { it.copy(tencentImConversationListingIds = it.tencentImConversationListingIds + (userId to listingId)) }
    navigate(AppRoute.Conversation(userId))
}

// The first message in a conversation opened from a listing counts one consultation for it.
internal fun XccxAppViewModel.recordListingImContactOnce(userId: String) {
    // Conversations not opened from a listing have no entry, so nothing is recorded for them.
    val listingId = mutableState.value.tencentImConversationListingIds[userId] ?: return
    val session = currentSession ?: return
    // The entry is removed before the request, so later messages in the same conversation find
    // nothing. A failed record is not retried.
    mutableState.update { it.copy(tencentImConversationListingIds = it.tencentImConversationListingIds - userId) }
    scope.launch { repository.recordListingImContact(session.accessToken, listingId) }
}

private fun XccxAppViewModel.loadMerchantProfile(merchantId: String) {
    mutableState.update {
        // The profile, the posts and the posts' paging are all reset together, so nothing from the
        // previous merchant shows or pages.
        it.copy(merchantProfile = LoadState.Loading, merchantProfilePosts = LoadState.Loading, merchantProfilePostsNextCursor = null, merchantProfilePostsHasMore = false)
    }
    scope.launch {
        // The profile and posts requests run at the same time. State is written once, after both
        // finish.
        val profile = async { XccxAppViewModelMerchantProfileProfileRequest(this@loadMerchantProfile, merchantId)() }
        val posts = async { XccxAppViewModelMerchantProfilePostsRequest(this@loadMerchantProfile, merchantId)() }
        val profileResult = profile.await()
        val postsResult = posts.await()
        mutableState.update {
            it.copy(
                merchantProfile = profileResult.toLoadState(),
                merchantProfilePosts = postsResult.toMerchantPostLoadState(),
                merchantProfilePostsNextCursor = postsResult.page?.nextCursor,
                merchantProfilePostsHasMore = postsResult.page?.hasMore == true,
            )
        }
    }
}

internal fun XccxAppViewModel.loadMoreMerchantProfileListings() {
    val state = mutableState.value
    // Listings page inside the profile content itself, using its own cursor and has-more, unlike
    // posts, which use separate state fields.
    val profile = (state.merchantProfile as? LoadState.Content)?.value ?: return
    val cursor = profile.listings.nextCursor
    if (cursor == null || !profile.listings.hasMore || state.isLoadingMoreMerchantProfileListings) return
    mutableState.update { it.copy(isLoadingMoreMerchantProfileListings = true) }
    scope.launch {
        val result = repository.getMerchant(profile.merchantId, cursor)
        if (result is RepositoryResult.Failure) showNotice(result.message)
        mutableState.update { s ->
            val shown = (s.merchantProfile as? LoadState.Content)?.value
            // The next page is the listings part of a fresh getMerchant call made with the cursor.
            val page = (result as? RepositoryResult.Success)?.data?.listings
            // If another merchant's profile is now shown, the page is dropped. Otherwise its items
            // are appended, and its cursor and has-more replace the old ones through page.copy.
            if (page == null || shown?.merchantId != profile.merchantId) s.copy(isLoadingMoreMerchantProfileListings = false)
            else s.copy(
                merchantProfile = LoadState.Content(shown.copy(listings = page.copy(items = shown.listings.items + page.items))),
                isLoadingMoreMerchantProfileListings = false,
            )
        }
    }
}

internal fun XccxAppViewModel.loadMoreMerchantProfilePosts() {
    val state = mutableState.value
    // Posts page only while a profile is loaded, because the merchant id comes from it.
    val merchantId = (state.merchantProfile as? LoadState.Content)?.value?.merchantId ?: return
    val cursor = state.merchantProfilePostsNextCursor
    if (cursor == null || !state.merchantProfilePostsHasMore || state.isLoadingMoreMerchantProfilePosts) return
    mutableState.update { it.copy(isLoadingMoreMerchantProfilePosts = true) }
    scope.launch {
        val result = repository.getMerchantPosts(merchantId, cursor)
        if (result is RepositoryResult.Failure) showNotice(result.message)
        mutableState.update {
            val page = result.page
            // A failed page keeps the cursor, so the next call retries it.
            if (page == null) it.copy(isLoadingMoreMerchantProfilePosts = false)
            else it.copy(
                merchantProfilePosts = it.merchantProfilePosts.plusPage(page.items),
                merchantProfilePostsNextCursor = page.nextCursor,
                merchantProfilePostsHasMore = page.hasMore,
                isLoadingMoreMerchantProfilePosts = false,
            )
        }
    }
}
