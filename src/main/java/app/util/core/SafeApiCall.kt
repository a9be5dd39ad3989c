package app.util.core

import com.feature.model.result.ApiOutcome

/** Runs a remote call; any exception it throws becomes ApiOutcome.Error. */
suspend fun <T> safeApiCall(block: suspend () -> ApiOutcome<T>): ApiOutcome<T> =
    try {
        block()
    } catch (e: Exception) {
        ApiOutcome.Error(e)
    }
