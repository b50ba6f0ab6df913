/*
 * Lazily resolves a ProductPresenter from Koin with an optional qualifier and parameters, using
 * the component's own scope when it is a scope component and the root scope otherwise.
 */
package vi.com.temon.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

import unnamed.ProductPresenter

private fun KoinComponent.inject(
    qualifier: Qualifier?,
    parameters: (() -> ParametersHolder)?
): Lazy<ProductPresenter> =
    lazy(KoinPlatformTools.defaultLazyMode()) {
        with((this as? KoinScopeComponent)?.scope ?: getKoin().scopeRegistry.rootScope) {
            get<ProductPresenter>(ProductPresenter::class, qualifier, parameters)
        }
    }
