/*
 * Fetches one device location at a time through the AMap location client and reports it as a
 * single reused LocationInfo. The lazily created singleton builds and configures the client once,
 * in its constructor. requestLocation stores the caller's listener and restarts the client. The
 * client's callback fills the shared LocationInfo, hands it to that listener and stops the client.
 * A later request replaces the earlier listener, so only the latest caller is notified.
 */
package app.utils.location

import android.text.TextUtils
import android.util.Log
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.ekldld.ckdkks.AppContext
import com.data.bean.LocationInfo

class LocationHelper private constructor() {
    /**
     * The same object is changed and passed on for every result, so a failed fix sets state to 0
     * but keeps the city, code and coordinates from any earlier success.
     */
    private val locationInfo: LocationInfo = LocationInfo()
    lateinit var mLocationClient: AMapLocationClient
    lateinit var mLocationOption: AMapLocationClientOption
    private var listener: LocationListener? = null

    /**
     * A non-zero error code or a blank adCode gives state 0. Otherwise state is 1, the place
     * fields and coordinates are copied, and code comes from adCode except for the two city
     * matches below.
     */
    private val locationCallback =
        AMapLocationListener { location ->
            if (location != null) {
                if (location.errorCode == 0) {
                    Log.e(
                        "123:", "province:" + location.province + "=city:"
                                + location.city + "=district" + location.district
                    )
                    Log.e(
                        "123:", "poiName:" + location.poiName
                                + "=aoiName:" + location.aoiName
                    )
                    Log.e(
                        "123:",
                        "amapLocation:$location"
                    )
                    // This is checked before the city tests, so a fix without an adCode counts as
                    // failed even if it names a city.
                    if (TextUtils.isEmpty(location.adCode)) {
                        locationInfo.state = 0
                    } else if (location.city!!.contains("香港")) {
                        locationInfo.city = location.city
                        locationInfo.state = 1
                        // These two cities get a fixed code instead of adCode.
                        locationInfo.code = "810000"
                        locationInfo.province = location.province
                        locationInfo.district = location.district
                        locationInfo.aoiName = location.aoiName
                        locationInfo.latitude = location.latitude
                        locationInfo.longitude = location.longitude
                    } else if (location.city!!.contains("澳门")) {
                        locationInfo.city = location.city
                        locationInfo.state = 1
                        locationInfo.code = "820000"
                        locationInfo.province = location.province
                        locationInfo.district = location.district
                        locationInfo.aoiName = location.aoiName
                        locationInfo.latitude = location.latitude
                        locationInfo.longitude = location.longitude
                    } else {
                        locationInfo.province = location.province
                        locationInfo.city = location.city
                        locationInfo.district = location.district
                        locationInfo.aoiName = location.aoiName
                        locationInfo.latitude = location.latitude
                        locationInfo.longitude = location.longitude
                        locationInfo.state = 1
                        locationInfo.code = location.adCode
                    }
                } else {
                    locationInfo.state = 0
                }
                // This runs on success and on failure, but only when the client delivered a
                // non-null location.
                if (listener != null) {
                    listener!!.onResult(locationInfo)
                }
            }
            // Stopping here means each request delivers at most one fix, so requestLocation must
            // be called again for a new one.
            if (mLocationClient != null) {
                // 停止定位
                mLocationClient.stopLocation()
            }
        }

    /**
     * The client is created on first access of instance, so AppContext.getContext() is read at
     * that moment.
     */
    init {
        initLocation()
    }

    fun initLocation() {
        mLocationClient = AMapLocationClient(
            AppContext.getContext()
        )
        // The same callback serves every request.
        mLocationClient.setLocationListener(locationCallback)
        //初始化定位参数
        mLocationOption = AMapLocationClientOption()
        //设置定位模式为Hight_Accuracy高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        //设置其他定位参数
        mLocationOption.わゴゐゐわ(true)
        mLocationOption.ゐコわゐゴゴコゴゴコ(true)
        mLocationOption.ゐわゐゴわゐわゐゐ(true)
        mLocationOption.コゐゴわココ(10000L)
        mLocationClient.setLocationOption(mLocationOption)
    }

    fun requestLocation(listener: LocationListener) {
        if (mLocationClient != null) {
            // 设置定位监听
            this.listener = listener
            // Stopping before starting restarts any lookup still running, and its result goes to
            // the new listener.
            mLocationClient.stopLocation()
            mLocationClient.startLocation()
        }
    }

    /**
     * Always called with the shared non-null LocationInfo. Read state first, where 1 means a
     * usable fix and 0 a failure.
     */
    interface LocationListener {
        fun onResult(info: LocationInfo?)
    }

    companion object {
        /**
         * The synchronized lazy makes concurrent first accesses build only one helper and one
         * client.
         */
        val instance: LocationHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationHelper()
        }
    }
}
