package com.ekldld.ckdkks

import android.app.Application
import android.app.Dialog
import android.content.Context
import app.di.modules.ModuleInstaller
import app.di.modules.appModules
import app.di.modules.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The Application (manifest android:name). Also serves the names com.app.core.AppContext
 * (getInstance() as a Context), com.base.app.AppContext (getContext()) and com.core.app.AppContext
 * (getInstance().dismissDialog(), which closes the privacy dialog kept in [privacyDialog]).
 */
class AppContext : Application() {

    val context: Context
        get() = applicationContext

    /** The privacy-consent dialog on screen, set by whoever shows it. */
    var privacyDialog: Dialog? = null

    fun dismissDialog() {
        privacyDialog?.dismiss()
        privacyDialog = null
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        // A test runner may create the Application many times in one process.
        stopKoin()
        startKoin {
            androidContext(this@AppContext)
            modules(appModules + listOf(viewModelModule, app.di.modules.module, ModuleInstaller))
        }
    }

    companion object {
        lateinit var application: AppContext

        @get:JvmName("appContext")
        val context: Context
            get() = application.applicationContext

        fun getContext(): Context = context

        fun getInstance(): AppContext = application
    }
}
