package lib.viewmodel.ext.common.android.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Koin's getViewModel with the owner as first argument. */
fun <T : ViewModel> createViewModelFor(owner: ViewModelStoreOwner, clazz: KClass<T>, qualifier: Qualifier?, parameters: ParametersDefinition?): T =
    owner.getViewModel(qualifier = qualifier, clazz = clazz, parameters = parameters)
