package com.data.bean

/** The version info kept (as JSON text) in the server's version_message_info config entry. */
class VersionConfig {
    var versionId: String? = null
    var versionBody: String? = null
    var downloadUrl: String? = null
    var mustUpdate: Boolean? = null
}
