package unnamed

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

/**
 * Returns a Lazy delegate to access a ViewModel of [viewModelClass] kept in the store returned by
 * [storeProducer]. If [factoryProducer] is null, the Fragment's
 * [Fragment.getDefaultViewModelProviderFactory] is used.
 */
@MainThread
fun <VM : ViewModel> Fragment.fragmentViewModels(
    viewModelClass: KClass<VM>,
    storeProducer: () -> ViewModelStore,
    factoryProducer: (() -> ViewModelProvider.Factory)?
): Lazy<VM> {
    // The default factory is read only when the ViewModel is first requested, not when this
    // delegate is created.
    val factoryPromise = factoryProducer ?: {
        defaultViewModelProviderFactory
    }

    return ViewModelLazy(viewModelClass, storeProducer, factoryPromise)
}
