/*
 * A reusable one-argument callback. It forwards the Boolean it receives, along with the captured
 * favorite's objectId, as a SetPostFavorite intent.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

private class FavoriteToggleAction(
    private val dispatch: (AppIntent) -> Unit,
    private val favorite: AppFavoriteSummary,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        dispatch(AppIntent.SetPostFavorite(favorite.objectId, value))
    }
}
