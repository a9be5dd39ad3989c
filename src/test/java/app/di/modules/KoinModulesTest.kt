/*
 * Resolves bindings from the global Koin container started with the application and checks the
 * scope of each. MainPresenter's repository must share its dataSource with a directly resolved
 * DataRepository, LoginRepository must resolve to one instance, and FeedbackScreenModel and both
 * view models must come back as a new object on every get.
 */
package app.di.modules

import app.data.modules.LoginRepository
import app.data.modules.LoginViewModel
import app.ui.screens.main.MainPresenter
import com.app.screens.FeedbackScreenModel
import com.core.shared.ui.SharedScreenModel
import com.obmeren.identify.FeedbackViewModel
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    @Test
    fun everyModuleLoadedAtStartResolvesAndViewModelsAreNotShared() {
        val koin = GlobalContext.get()
        // The same dataSource on both sides shows that the presenter and a direct lookup get one
        // data source.
        assertSame(koin.get<MainPresenter>().repository.dataSource, koin.get<app.data.repository.DataRepository>().dataSource)
        assertSame(koin.get<LoginRepository>(), koin.get<LoginRepository>())
        assertNotSame(koin.get<FeedbackScreenModel>(), koin.get<FeedbackScreenModel>())
        // Only resolved: the test fails if SharedScreenModel has no binding, whatever its scope.
        koin.get<SharedScreenModel>()
        // A view model is cleared with its screen, so each screen must get its own.
        assertNotSame(koin.get<LoginViewModel>(), koin.get<LoginViewModel>())
        assertNotSame(koin.get<FeedbackViewModel>(), koin.get<FeedbackViewModel>())
    }
}
