/*
 * A load's state: idle, loading, content, empty or error. An error keeps the message, retryable
 * flag and request id.
 */
package com.syteno.xinchengchexuan.app

sealed interface LoadState<out T> {
    data object Idle : LoadState<Nothing>

    data object Loading : LoadState<Nothing>

    data class Content<T>(val value: T) : LoadState<T>

    data object Empty : LoadState<Nothing>

    data class Error(
        val message: String,
        val retryable: Boolean,
        val requestId: String?,
    ) : LoadState<Nothing>
}
