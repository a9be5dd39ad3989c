package com.data.model

/** EventBus event posted when the login state changes ("isLogin" after a login). */
class LoginEvent(val message: String)
