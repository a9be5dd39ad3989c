package com.recognition.model

/** Image translation data: pasteImg is the translated picture, Base64-encoded. */
data class TranslationResponse(val from: String?, val to: String?, val pasteImg: String?)
