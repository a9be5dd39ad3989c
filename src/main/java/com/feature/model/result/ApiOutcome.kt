package com.feature.model.result

/** Result of a remote call: the reply's data, or the exception that ended it. */
sealed class ApiOutcome<out T> {
    data class Success<out T>(val data: T?) : ApiOutcome<T>()
    data class Error(val exception: Exception) : ApiOutcome<Nothing>()
}
