package com.recognition.model

/** A config entry: configValue is a JSON text (the version info), status 1 = active. */
data class VersionInfo(val configValue: String?, val status: Int)
