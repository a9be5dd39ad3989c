package app.data.response.seal

import com.google.gson.annotations.SerializedName
import com.recognition.model.RecognitionItem

/** Seal recognition reply: request id and the recognised items, best first. */
data class SealIdentyResponse(@SerializedName("log_id") val logId: Long, val result: List<RecognitionItem>?)
