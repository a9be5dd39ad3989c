// STAND-IN for the key service SDK (com.ny.key): answers with the keys in the settings
// key_service_ak / key_service_sk (ConfigStore, defaults in res/values/network.xml); with an empty
// key it never calls back.
package com.ny.key

import app.utils.location.ConfigStore
import com.ekldld.ckdkks.AppContext
import com.yn.magnifier.leying.R

abstract class AccountCallBack {
    abstract fun baiduInfro(appid: String?, key: String?)
}

object KeyInfro {
    @JvmStatic
    fun getAcccount(appSource: String, debug: Boolean, key: String, callBack: AccountCallBack) {
        val ak = ConfigStore.getStringOrNull("key_service_ak") ?: AppContext.context.getString(R.string.key_service_ak)
        val sk = ConfigStore.getStringOrNull("key_service_sk") ?: AppContext.context.getString(R.string.key_service_sk)
        if (ak.isNotEmpty() && sk.isNotEmpty()) callBack.baiduInfro(ak, sk)
    }
}
