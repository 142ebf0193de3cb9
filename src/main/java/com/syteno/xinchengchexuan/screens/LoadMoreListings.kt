/*
 * Dispatches the load-more-listings intent; despite being suspend, it never suspends itself.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent

internal suspend fun loadMoreListings(dispatch: (AppIntent) -> Unit) {
  dispatch(AppIntent.LoadMoreListings)
}
