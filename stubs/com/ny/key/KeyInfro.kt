// STAND-IN for the key service SDK (com.ny.key): answers with the keys in the settings
// key_service_ak / key_service_sk (ConfigStore); when they are not set it never calls back.
package com.ny.key

import app.utils.location.ConfigStore

abstract class AccountCallBack {
    abstract fun baiduInfro(appid: String?, key: String?)
}

object KeyInfro {
    @JvmStatic
    fun getAcccount(appSource: String, debug: Boolean, key: String, callBack: AccountCallBack) {
        val ak = ConfigStore.getString("key_service_ak").orEmpty()
        val sk = ConfigStore.getString("key_service_sk").orEmpty()
        if (ak.isNotEmpty() && sk.isNotEmpty()) callBack.baiduInfro(ak, sk)
    }
}
