/*
 * An unfollow callback. When invoked, it dispatches ToggleFollow for the captured follow's target
 * type and id, with the flag set to false.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.AppFollowSummary

internal class FollowToggleOffAction(
    private val dispatch: (AppIntent) -> Unit,
    private val follow: AppFollowSummary,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.ToggleFollow(follow.targetType, follow.targetId, false))
    }
}
