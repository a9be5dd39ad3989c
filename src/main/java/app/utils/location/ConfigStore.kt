package app.utils.location

import android.content.Context
import android.content.SharedPreferences
import com.ekldld.ckdkks.AppContext

/**
 * The app's key/value settings: one SharedPreferences file for every screen (also reached as
 * SpStorage and SPUtils). Call it statically (ConfigStore.put(..)); an instance is what Koin
 * hands out, and reads the same file.
 */
class ConfigStore {

    companion object {
        /**
         * Looked up on every access. Android caches SharedPreferences by name, so all callers
         * share one instance.
         */
        private val prefs: SharedPreferences
            get() = AppContext.context.getSharedPreferences("config_store", Context.MODE_PRIVATE)

        fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

        fun put(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

        fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

        /**
         * Read through all, so a key stored with another type gives the default (false or 0)
         * instead of throwing ClassCastException.
         */
        fun get(key: String): Boolean = prefs.all[key] as? Boolean ?: false

        fun getInt(key: String): Int = prefs.all[key] as? Int ?: 0

        /**
         * Any stored type is turned into text. A missing key gives an empty string.
         */
        fun getString(key: String): String = prefs.all[key]?.toString() ?: ""

        /** The stored flag under key (callers set it true, then clear it once acted on). */
        fun hasKey(key: String): Boolean = get(key)

        /** The stored string under key, or null. */
        fun getStringOrNull(key: String): String? = prefs.all[key]?.toString()
    }
}
