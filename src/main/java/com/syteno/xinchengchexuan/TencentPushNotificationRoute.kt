/*
 * Maps a push notification's ext payload to an AppRoute: a blank or absent ext yields null, a
 * sender-like id yields Conversation, and any other non-blank ext, even one that is not JSON,
 * yields Messages.
 */
package com.syteno.xinchengchexuan

import com.syteno.xinchengchexuan.app.AppRoute
import org.json.JSONObject

internal object TencentPushNotificationRoute {
    fun fromExt(ext: String?): AppRoute? {
        val normalizedExt = ext?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val senderId = findSenderId(normalizedExt)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        return senderId?.let(AppRoute::Conversation) ?: AppRoute.Messages
    }

    private fun findSenderId(ext: String): String? {
        val json = runCatching { JSONObject(ext) }.getOrNull() ?: return null
        // Only one object is searched for the id: businessInfo, else entity, else the top-level
        // JSON.
        val businessInfo = json.optJSONObject("businessInfo")
            ?: json.optJSONObject("entity")
            ?: json

        // The first non-blank key in this order wins; missing keys read as empty and are skipped.
        return sequenceOf(
            "senderId",
            "senderID",
            "sender",
            "conversationId",
            "conversationID",
            "userId",
            "userID",
        )
            .mapNotNull { key ->
                businessInfo.optString(key).trim().takeIf { it.isNotEmpty() }
            }
            .firstOrNull()
    }
}
