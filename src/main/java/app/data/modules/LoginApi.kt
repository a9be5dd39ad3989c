package app.data.modules

import app.data.core.repository.Callback

/** The login calls of the app's own server (SMS code, phone login), made through the remote source Callback. */
class LoginApi(val remote: Callback) {
    companion object {
        /**
         * Every create() builds a new Callback, so two LoginApi instances never share one.
         */
        fun create() = LoginApi(Callback())
    }
}
