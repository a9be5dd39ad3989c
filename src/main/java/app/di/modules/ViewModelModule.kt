package app.di.modules

import app.data.core.repository.Callback
import com.obmeren.identify.FeedbackViewModel
import com.obmeren.identify.IdentyViewModel
import core.repository.camera.CameraRepository
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * The view models the activities ask Koin for (getViewModel): add each one here with what it
 * needs, e.g. viewModel { FeedbackViewModel(get()) } (org.koin.androidx.viewmodel.dsl.viewModel).
 */
val viewModelModule = module {
    // single entries are one instance for the whole app. Each viewModel entry gives every owner
    // its own instance.
    single { Callback() }
    // get() resolves FeedbackViewModel's argument from the loaded modules. An unregistered type
    // fails when the view model is injected.
    viewModel { FeedbackViewModel(get()) }
    single { CameraRepository(androidContext()) }
    viewModel { IdentyViewModel(get()) }
}
