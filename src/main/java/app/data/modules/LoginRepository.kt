package app.data.modules

import app.data.modules.di.LoginRemoteDataSource

/** The login screen's data: SMS code and phone login from the server, the keys kept locally. */
class LoginRepository(private val remote: LoginRemoteDataSource, val local: LoginLocalDataSource) {
    /**
     * Both calls go straight to the remote source. The local store is not read or written here.
     */
    suspend fun sendSms(headers: Map<String, Any>, phone: String, from: String) = remote.sendSms(headers, phone, from)

    suspend fun login(headers: Map<String, Any>, phone: String, code: String) = remote.login(headers, phone, code)
}
