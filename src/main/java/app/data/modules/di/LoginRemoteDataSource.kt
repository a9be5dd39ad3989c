package app.data.modules.di

import app.data.modules.LoginApi

/** Remote side of the login: asks the server for an SMS code and logs in by phone and code. */
class LoginRemoteDataSource(private val api: LoginApi) {
    /**
     * headers and from are passed to getSMS unchanged.
     */
    suspend fun sendSms(headers: Map<String, Any>, phone: String, from: String) = api.remote.getSMS(headers, phone, from)

    suspend fun login(headers: Map<String, Any>, phone: String, code: String) = api.remote.login(headers, phone, code)
}
