/*
 * Wires the login feature into a Koin container. Each top-level lambda builds one component inside
 * a Scope, filling constructor arguments with get(), and the module at the end registers those
 * lambdas. Lookups run by type when a component is first requested, so the order of declarations
 * does not matter. Every get() still needs a registered definition of the matching type.
 */
package app.di.modules

import app.utils.location.ConfigStore as SpStorage
import app.data.modules.LoginApi
import app.data.modules.LoginLocalDataSource
import app.data.modules.LoginRepository
import app.data.modules.LoginViewModel
import app.data.modules.di.LoginRemoteDataSource
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Both get() calls resolve from each constructor parameter's declared type.
 */
val loginRepositoryDefinition: Scope.(DefinitionParameters) -> LoginRepository = {
    LoginRepository(get(), get())
}

/**
 * Built by a factory call and takes nothing from the container.
 */
val loginApiDefinition: Scope.(DefinitionParameters) -> LoginApi = {
    LoginApi.create()
}

val loginViewModelDefinition: Scope.(DefinitionParameters) -> LoginViewModel = {
    LoginViewModel(get())
}

val localDataSourceDefinition: Scope.(DefinitionParameters) -> LoginLocalDataSource = {
    LoginLocalDataSource(get())
}

val remoteDataSourceDefinition: Scope.(DefinitionParameters) -> LoginRemoteDataSource = {
    LoginRemoteDataSource(get())
}

/**
 * SpStorage is the import alias of ConfigStore.
 */
val spStorageDefinition: Scope.(DefinitionParameters) -> SpStorage = {
    SpStorage()
}

// Every dependency is registered as a singleton; the view model is kept per screen.
val module: Module = module {
    // this and it forward the Scope and parameters, so each stored lambda runs as if written
    // inline; singles are built once on first request.
    single<LoginRemoteDataSource> { remoteDataSourceDefinition(this, it) }
    single<LoginLocalDataSource> { localDataSourceDefinition(this, it) }
    single<LoginApi> { loginApiDefinition(this, it) }
    single<LoginRepository> { loginRepositoryDefinition(this, it) }
    // viewModel ties instances to the Android ViewModel lifecycle instead of sharing one.
    viewModel<LoginViewModel> { loginViewModelDefinition(this, it) }
    single<SpStorage> { spStorageDefinition(this, it) }
}
