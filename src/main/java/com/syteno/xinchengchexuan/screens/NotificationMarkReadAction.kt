/*
 * Click handler that, when invoked, dispatches a MarkNotificationRead intent carrying the id of
 * the notification it was built with.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.AppNotification

internal class NotificationMarkReadAction(
    private val dispatch: (AppIntent) -> Unit,
    private val notification: AppNotification,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.MarkNotificationRead(notification.notificationId))
    }
}
