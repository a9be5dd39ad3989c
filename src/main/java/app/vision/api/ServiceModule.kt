/*
 * Builds one ApiService, on first request, from the constructor's type, and gives OkHttp the
 * shared CookieJarProvider cookie jar.
 */
package app.vision.api

import app.cookies.CookieJarProvider

import okhttp3.OkHttpClient

/**
 * 服务模块
 */
class ServiceModule(type: Int) : BaseServiceModule() {

    /**
     * Created on the first getService call, then reused.
     */
    private val apiService by lazy { createService(ApiService::class.java, type) }

    /**
     * 获取服务准备执行网络访问
     */
    fun getService(): ApiService = apiService

    override fun configure(builder: OkHttpClient.Builder) {
        // 添加 CookieJar 支持
        builder.cookieJar(CookieJarProvider.cookieJar)
    }
}
