package app.data.modules

import app.utils.location.ConfigStore

/** Local side of the login: the settings store that keeps login_token, login_phone and is_login. */
class LoginLocalDataSource(val store: ConfigStore)
