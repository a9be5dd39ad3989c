package com.data.bean

/** The place LocationHelper resolves; state 1 = resolved, 0 = no usable fix. */
class LocationInfo {
    var state = 0
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var aoiName: String? = null
    var code: String? = null
    var latitude = 0.0
    var longitude = 0.0
}
