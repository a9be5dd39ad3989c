/*
 * Declares Koin definitions that each create one shared instance of the data source, the
 * repositories and the main presenter, and groups both modules into one list.
 */
package app.di.modules

import app.data.repository.AppRepository
import app.data.repository.DataRepository
import app.data.repository.source.DataSource
import app.ui.screens.main.MainPresenter
import org.koin.core.module.Module
import org.koin.dsl.module

@JvmField
val dataModule: Module = module {
    single { DataSource() }
    // Each get() is resolved by type when the singleton is first requested, so the order of
    // definitions here does not matter.
    single { AppRepository(get()) }
    single { DataRepository(get()) }
}

@JvmField
val presentationModule: Module = module {
    single { MainPresenter(get()) }
}

// All Koin modules of the app
val appModules: List<Module> = listOf(dataModule, presentationModule)
