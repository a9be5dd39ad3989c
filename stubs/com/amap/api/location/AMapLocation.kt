// Stand-in for the AMap location SDK (not served): one fix as AMapLocationClient resolves it.
package com.amap.api.location

class AMapLocation(val latitude: Double = 0.0, val longitude: Double = 0.0) {
    /** 0 = resolved; ERROR_* below otherwise. */
    var errorCode = 0
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var poiName: String? = null
    var aoiName: String? = null
    var adCode: String? = null

    override fun toString() =
        "AMapLocation(errorCode=$errorCode, $latitude,$longitude, $province $city $district $aoiName, adCode=$adCode)"

    companion object {
        const val ERROR_NO_PERMISSION = 12
        const val ERROR_NO_PROVIDER = 13
        const val ERROR_TIMEOUT = 14
        const val ERROR_NO_ADDRESS = 15
    }
}
