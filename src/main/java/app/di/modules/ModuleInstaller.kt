package app.di.modules

import com.app.screens.FeedbackScreenModel
import com.app.screens.IdentityScreenModel
import com.app.screens.LoginScreenModel
import com.app.screens.MainScreenModel
import com.core.shared.ui.SharedScreenModel

import org.koin.dsl.module

// Each screen model gets a new instance on every injection
val ModuleInstaller = module {
	// Koin factory scope: every resolve builds a fresh model, so no screen state survives between
	// injections.
	factory { LoginScreenModel() }
	factory { MainScreenModel() }
	factory { FeedbackScreenModel() }
	factory { IdentityScreenModel() }
	// Shared model is also a factory, so separate screens never share one instance.
	factory { SharedScreenModel() }
}
