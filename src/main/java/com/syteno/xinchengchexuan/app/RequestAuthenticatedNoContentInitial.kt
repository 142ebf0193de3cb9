/*
 * Makes the first authenticated attempt by passing the current access token to the call.
 */
package com.syteno.xinchengchexuan.app

import io.ktor.client.statement.HttpResponse

internal suspend fun requestAuthenticatedNoContentInitial(
    call: suspend (String) -> HttpResponse,
    accessToken: String,
): HttpResponse = call(accessToken)
