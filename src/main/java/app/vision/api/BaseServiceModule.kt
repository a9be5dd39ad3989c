package app.vision.api

import app.utils.location.ConfigStore
import com.ekldld.ckdkks.AppContext
import com.yn.magnifier.leying.R
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a Retrofit service (Gson, OkHttp) for one server type: 3 = recognition/translation server,
 * any other = the app's own server. Each base URL is a setting (ConfigStore key, default in
 * res/values/network.xml); absolute URLs of ApiService go to the recognition setting's host.
 */
abstract class BaseServiceModule {

    /** Hook for subclasses to add to the client (cookies ...). */
    open fun configure(builder: OkHttpClient.Builder) {}

    protected fun <T> createService(clazz: Class<T>, type: Int): T {
        val base = baseUrl(type)
        // Both URLs are read once, when the service is built. A setting changed later affects only
        // services created after that.
        val recognition = baseUrl(3)
        val builder = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url
            // A request to the base host and port passes unchanged. Any other host is sent to the
            // recognition server with its path and query kept.
            val target = if (url.host == base.host && url.port == base.port) url
            else url.newBuilder().scheme(recognition.scheme).host(recognition.host).port(recognition.port).build()
            chain.proceed(chain.request().newBuilder().url(target).build())
        }
        // Runs after the rewriting interceptor is added, so interceptors added here see the
        // rewritten URL.
        configure(builder)
        return Retrofit.Builder().baseUrl(base).client(builder.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(clazz)
    }

    companion object {
        const val KEY_APP = "base_url_app"
        const val KEY_RECOGNITION = "base_url_recognition"

        /**
         * A stored URL wins, and an empty or missing one falls back to the resource. toHttpUrl
         * throws on a malformed value, and Retrofit rejects a base whose path doesn't end in '/'.
         */
        fun baseUrl(type: Int): HttpUrl {
            val key = if (type == 3) KEY_RECOGNITION else KEY_APP
            val default = if (type == 3) R.string.base_url_recognition else R.string.base_url_app
            return ConfigStore.getString(key).orEmpty().ifEmpty { AppContext.context.getString(default) }.toHttpUrl()
        }
    }
}
