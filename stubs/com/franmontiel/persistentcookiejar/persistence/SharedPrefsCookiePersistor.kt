// STAND-IN for PersistentCookieJar's persistor: persistent cookies stored in SharedPreferences
// (file CookiePersistence), one entry per cookie, as the Set-Cookie text plus the URL it came for.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { v ->
        val (url, text) = (v as String).split('\n', limit = 2)
        Cookie.parse(url.toHttpUrl(), text)
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val edit = prefs.edit()
        cookies.forEach { c ->
            val url = (if (c.secure) "https" else "http") + "://" + c.domain + c.path
            // Values are the URL and Set-Cookie text, not the library's serialized cookie form.
            edit.putString(SetCookieCache.key(c), url + "\n" + c.toString())
        }
        edit.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val edit = prefs.edit()
        cookies.forEach { edit.remove(SetCookieCache.key(it)) }
        edit.apply()
    }
}
