package com.recognition.model

/** One recognised thing in a recognition reply: what it is and how sure the server is. */
data class RecognitionItem(val name: String?, val score: Double?)
