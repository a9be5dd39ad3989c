package com.recognition.model

/** Body of configInfo/list.json: which config entry (configKey) the app asks for. */
class ConfigInfoRequest {
    var appSource: String? = null
    var channelName: String? = null
    var configKey: String? = null
}
