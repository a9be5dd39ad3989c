// Stand-in for the AMap location SDK (not served on the registries this project reaches). It does
// the work with Android's own services: the newest last-known fix of the providers the mode allows
// (else one fresh update, waited for as long as the option says), turned into a place by Geocoder
// on a worker thread; the result is delivered on the main thread, only for the latest request.
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val main = Handler(Looper.getMainLooper())
    private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    val geocoder = Geocoder(this.context, Locale.getDefault())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    private var request = 0
    private val update = LocationListener { location -> stopUpdates(); resolve(location, request) }
    private val timeout = Runnable { stopUpdates(); deliver(AMapLocation().apply { errorCode = AMapLocation.ERROR_TIMEOUT }, request) }

    fun setLocationListener(listener: AMapLocationListener?) { this.listener = listener }

    fun setLocationOption(option: AMapLocationClientOption) { this.option = option }

    /**
     * Each call delivers at most one result and then stops listening. With its default options,
     * the AMap SDK instead keeps delivering fixes at an interval until stopLocation is called.
     */
    fun startLocation() {
        val id = ++request
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val providers = when (option.mode) {
            AMapLocationClientOption.AMapLocationMode.Battery_Saving -> listOf(LocationManager.NETWORK_PROVIDER)
            AMapLocationClientOption.AMapLocationMode.Device_Sensors -> listOf(LocationManager.GPS_PROVIDER)
            else -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }.filter { manager?.isProviderEnabled(it) == true }
        if (!granted || manager == null || providers.isEmpty()) {
            val code = if (granted) AMapLocation.ERROR_NO_PROVIDER else AMapLocation.ERROR_NO_PERMISSION
            return deliver(AMapLocation().apply { errorCode = code }, id)
        }
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (last != null) return resolve(last, id)
        manager.requestLocationUpdates(providers[0], 0L, 0f, update, Looper.getMainLooper())
        main.postDelayed(timeout, option.waitMillis)
    }

    fun stopLocation() {
        request++
        stopUpdates()
    }

    private fun stopUpdates() {
        main.removeCallbacks(timeout)
        manager?.removeUpdates(update)
    }

    private fun resolve(location: Location, id: Int) {
        Thread {
            val result = AMapLocation(location.latitude, location.longitude)
            val address = try {
                if (Geocoder.isPresent()) geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() else null
            } catch (e: Exception) {
                null
            }
            if (address == null) {
                result.errorCode = AMapLocation.ERROR_NO_ADDRESS
            } else {
                result.province = address.adminArea
                result.city = address.locality ?: address.subAdminArea ?: address.adminArea ?: ""
                result.district = address.subLocality
                result.poiName = address.thoroughfare
                result.aoiName = address.featureName
                result.adCode = address.postalCode ?: address.countryCode
            }
            deliver(result, id)
        }.start()
    }

    private fun deliver(location: AMapLocation, id: Int) {
        main.post { if (id == request) listener?.onLocationChanged(location) }
    }
}
