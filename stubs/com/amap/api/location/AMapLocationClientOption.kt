// Stand-in for the AMap location SDK (not served): the options LocationHelper sets. The kana-named
// setters keep their names; the flags are kept as given and the Long is the wait for a fresh fix.
package com.amap.api.location

class AMapLocationClientOption {
    var mode = AMapLocationMode.Hight_Accuracy
        private set
    val flags = BooleanArray(3)
    var waitMillis = 30_000L
        private set

    fun setLocationMode(mode: AMapLocationMode): AMapLocationClientOption = apply { this.mode = mode }
    fun わゴゐゐわ(value: Boolean): AMapLocationClientOption = apply { flags[0] = value }
    fun ゐコわゐゴゴコゴゴコ(value: Boolean): AMapLocationClientOption = apply { flags[1] = value }
    fun ゐわゐゴわゐわゐゐ(value: Boolean): AMapLocationClientOption = apply { flags[2] = value }
    fun コゐゴわココ(value: Long): AMapLocationClientOption = apply { waitMillis = value }

    enum class AMapLocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }
}
