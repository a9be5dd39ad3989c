package core.util.common

import app.cookies.CookieJarProvider

/** Logout teardown beside the login keys: drops the server session cookies kept across restarts. */
object LogoutHelper {
    /**
     * Every persisted cookie is removed, for all hosts.
     */
    fun onLogout() = CookieJarProvider.cookiePersistor.let { it.removeAll(it.loadAll()) }
}
