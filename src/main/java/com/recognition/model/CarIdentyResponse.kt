package com.recognition.model

import com.google.gson.annotations.SerializedName

/** Recognition reply: request id and the recognised items, best first. */
data class CarIdentyResponse(@SerializedName("log_id") val logId: Long, val result: List<RecognitionItem>?)
