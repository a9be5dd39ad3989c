package app.ui.screens.main

import app.data.repository.AppRepository

/** The main screen's presenter over the app repository (presentationModule). */
class MainPresenter(val repository: AppRepository)
