/*
 * Builds view models from a Koin scope while giving them a SavedStateHandle. The saved-state base
 * class creates a handle for each key and calls create, which resolves parameters.clazz under its
 * qualifier with the caller's parameters plus that handle.
 */
package unnamed

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.scope.Scope

/**
 * Construction throws IllegalStateException when parameters has no registryOwner; the optional
 * state lambda is invoked once to supply default arguments for new handles.
 */
class KoinViewModelFactory<T : ViewModel>(
    private val scope: Scope,
    private val parameters: ViewModelParameter<T>
) : AbstractSavedStateViewModelFactory(checkNotNull(parameters.registryOwner) {
        "Can't create SavedStateViewModelFactory without a proper stateRegistryOwner"
    }, parameters.state?.invoke()) {

    override fun <VM : ViewModel> create(
        key: String,
        modelClass: Class<VM>,
        handle: SavedStateHandle
    ): VM {
        // Koin receives the lambda rather than a holder and invokes it only while resolving the
        // definition.
        val params = buildParameters(handle)
        return scope.get(parameters.clazz, parameters.qualifier, params)
    }

    // The holder is resolved once; each invocation appends the saved state handle to it.
    private fun buildParameters(handle: SavedStateHandle): () -> ParametersHolder {
        val holder = parameters.parameters?.invoke() ?: emptyParametersHolder()
        return { holder.add(handle) }
    }
}
