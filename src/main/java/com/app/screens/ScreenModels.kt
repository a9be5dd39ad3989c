package com.app.screens

// Per-screen models that ModuleInstaller hands out, a new one for each injection (no members used yet).
class LoginScreenModel

class MainScreenModel

class FeedbackScreenModel

class IdentityScreenModel
