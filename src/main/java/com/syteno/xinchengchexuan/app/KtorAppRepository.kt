package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.BodyProgress
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.Parameters
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One limit is shared by the whole call, the connect phase and socket inactivity.
 */
private const val appRequestTimeoutMillis = 12_000L

internal fun createAppHttpClient(): HttpClient = HttpClient {
    install(HttpCache)
    install(BodyProgress)
    install(ContentNegotiation) {
        json(XccxJson.instance)
    }
    install(HttpTimeout) {
        // The whole-call limit also stops slow downloads, even while bytes keep arriving.
        requestTimeoutMillis = appRequestTimeoutMillis
        connectTimeoutMillis = appRequestTimeoutMillis
        socketTimeoutMillis = appRequestTimeoutMillis
    }
}

private fun Headers.toNetworkJson(): String {
    val map = buildMap {
        for (entry in entries()) {
            put(entry.key, entry.value)
        }
    }
    return XccxJson.instance.encodeToString<Map<String, List<String>>>(map)
}

/**
 * Records the query parameters and body of the request behind this response; NoContent bodies map
 * to null.
 */
internal fun HttpResponse.toNetworkRequestParametersJson(): String =
    XccxJson.instance.encodeToString(
        NetworkRequestParameters.serializer(),
        NetworkRequestParameters(
            request.url.parameters.toNetworkMap(),
            request.content.toNetworkJsonElement(),
        ),
    )

private fun Parameters.toNetworkMap(): Map<String, List<String>> = buildMap {
    for (entry in entries()) {
        put(entry.key, entry.value)
    }
}

// Non-byte bodies are summarised by their content type and class name.
private fun OutgoingContent.toNetworkJsonElement(): JsonElement? =
    when (this) {
        is OutgoingContent.NoContent -> null
        is OutgoingContent.ByteArrayContent -> bytes().decodeToString().toNetworkJsonElement()
        else -> buildJsonObject {
            // A missing content type is recorded as "unknown" so the key is always present.
            put("contentType", contentType?.toString()?.let(::JsonPrimitive) ?: JsonPrimitive("unknown"))
            put("bodyType", JsonPrimitive(this@toNetworkJsonElement::class.simpleName ?: "outgoing-content"))
        }
    }

// Falls back to a plain string primitive when the text is not valid JSON.
private fun String.toNetworkJsonElement(): JsonElement =
    if (isBlank()) {
        // Whitespace-only text would fail to parse and be kept as-is, so it becomes "".
        JsonPrimitive("")
    } else {
        // For example {"a":1} stays an object, while a=1 becomes the string "a=1".
        runCatching { XccxJson.instance.parseToJsonElement(this) }
            .getOrElse { JsonPrimitive(this) }
    }

private fun String.toNetworkJson(): String {
    val element = runCatching { XccxJson.instance.parseToJsonElement(this) }
        .getOrElse { JsonPrimitive(this) }
    return XccxJson.instance.encodeToString(JsonElement.serializer(), element)
}

/**
 * Surrounding whitespace is trimmed, so " abc\n" becomes "Bearer abc".
 */
internal fun String.asBearerToken(): String = "Bearer ${trim()}"
