package com.syteno.xinchengchexuan.app

import io.ktor.client.statement.HttpResponse

// Repeats the call with the token from a successful refresh.
internal suspend fun requestAuthenticatedNoContentRetry(
    call: suspend (String) -> HttpResponse,
    refreshed: RepositoryResult<String>,
): HttpResponse = call((refreshed as RepositoryResult.Success).data)
