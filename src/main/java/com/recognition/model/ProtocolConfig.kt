package com.recognition.model

/** One agreement page from the app server's protocol list: its type (1, 2, 7, 8 ...) and URL. */
data class ProtocolConfig(val protocolType: Int?, val protocolUrl: String?)
