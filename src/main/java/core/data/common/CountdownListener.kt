package core.data.common

import app.utils.location.ConfigStore

/** The ticked state of the account screen's privacy checkbox (kept in ConfigStore). */
object CountdownListener {
    private const val KEY = "privacy_checked"

    /**
     * It returns the object itself, for callers that ask for a service.
     */
    fun getService(): CountdownListener = this

    /**
     * The value is read from ConfigStore on every access, never cached.
     */
    val isChecked: Boolean
        get() = ConfigStore.get(KEY)

    fun setChecked(checked: Boolean) = ConfigStore.put(KEY, checked)
}
