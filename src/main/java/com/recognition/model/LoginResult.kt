package com.recognition.model

/** Reply data of the tourist registration and the phone login: the session token. */
data class LoginResult(val token: String?)
