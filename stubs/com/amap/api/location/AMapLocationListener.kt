// Stand-in for the AMap location SDK (not served): see AMapLocationClient.kt.
package com.amap.api.location

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}
