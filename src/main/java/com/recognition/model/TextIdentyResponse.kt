package com.recognition.model

import com.app.bean.WordsResultBean
import com.google.gson.annotations.SerializedName

/** Text recognition reply: the recognised lines, top to bottom. */
data class TextIdentyResponse(@SerializedName("words_result") val wordsResult: List<WordsResultBean>?)
