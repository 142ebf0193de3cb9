/*
 * The outcome of a repository call: either data with a required request id, or a failure with a
 * code, message, retry flag and optional request id.
 */
package com.syteno.xinchengchexuan.app

sealed interface RepositoryResult<out T> {
    data class Success<T>(
        val data: T,
        val requestId: String,
    ) : RepositoryResult<T>

    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean = false,
        val requestId: String? = null,
    ) : RepositoryResult<Nothing>
}
