/*
 * Pulls a salesperson id out of scanned text, accepting only a custom-scheme link or an HTTPS link
 * with a fixed path; anything else yields null.
 */
package com.syteno.xinchengchexuan.app

import io.ktor.http.URLProtocol
import io.ktor.http.Url
import java.util.Locale

/**
 * Matches a positive decimal with no leading zero: "123" passes and "0123" fails.
 */
private val salespersonIdPattern = Regex("^[1-9][0-9]*$")
/**
 * Matches exactly 26 characters drawn from digits and uppercase letters, excluding I, L, O and U.
 */
private val legacySalespersonIdPattern = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

internal fun parseSalespersonShareLink(scannedContent: String): String? {
    val value = scannedContent.trim()
    // Input that cannot be parsed as a URL returns null instead of throwing.
    val url = runCatching { Url(value) }.getOrNull() ?: return null
    val isXcCustomLink = url.protocol.name == "xccx" && url.host == "yewu"
    val isHttpsLink = url.protocol.name == URLProtocol.HTTPS.name && url.host.isNotBlank()
    if (!isXcCustomLink && !isHttpsLink) return null
    val parts = url.encodedPath.split('/').filter(String::isNotBlank)
    val id =
        when {
            isXcCustomLink && parts.size == 1 -> parts[0]
            // The path must be exactly /s/sales/<id>; any other depth or prefix returns null.
            isHttpsLink && parts.size == 3 && parts[0] == "s" && parts[1] == "sales" -> parts[2]
            else -> return null
        }
    // Only HTTPS ids are uppercased, so a lowercase 26-character id still matches the legacy
    // pattern.
    val normalized = if (isHttpsLink) id.uppercase(Locale.ROOT) else id
    val pattern = if (isHttpsLink) legacySalespersonIdPattern else salespersonIdPattern
    if (!pattern.matches(normalized)) return null
    return normalized
}
