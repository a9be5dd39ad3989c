package app.utils.location

import android.content.Context
import com.amap.api.location.AMapLocationClient

/** The app's location client, over the AMap-style client (stand-in in stubs/com/amap/api/location). */
class LocationClient(context: Context) : AMapLocationClient(context)
