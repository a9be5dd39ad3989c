package app.cookies

import com.ekldld.ckdkks.AppContext
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

// Shared cookie jar whose cookies are kept in SharedPreferences across app restarts
object CookieJarProvider {
    /**
     * Reads the application context at first access of this object, so AppContext must be
     * initialized before any cookie use.
     */
    val cookiePersistor = SharedPrefsCookiePersistor(AppContext.application.context)
    /**
     * Both fields share one persistor, so cookies cleared or saved through either are seen by the
     * other.
     */
    val cookieJar = PersistentCookieJar(SetCookieCache(), cookiePersistor)
}
