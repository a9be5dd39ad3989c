package com.network.base

import com.google.gson.annotations.SerializedName

/** Reply envelope of both servers (the recognition server names its fields error_code/error_msg). */
data class ApiResponse<T>(
    @SerializedName(value = "code", alternate = ["error_code"]) val code: Int,
    @SerializedName(value = "message", alternate = ["error_msg"]) val message: String?,
    val data: T?
)
