package com.app.bean

/** One recognised text: a line of a text-recognition reply, or the text of one page in the result sheet. */
class WordsResultBean(var words: String? = null)
