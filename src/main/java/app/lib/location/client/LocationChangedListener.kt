package app.lib.location.client

import com.amap.api.location.AMapLocationListener

/** Receives each fix of app.utils.location.LocationClient. */
fun interface LocationChangedListener : AMapLocationListener
