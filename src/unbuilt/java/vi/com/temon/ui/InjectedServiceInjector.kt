/*
 * Resolves an InjectedService from Koin each time it is invoked, with no caching here. A scoped
 * component uses its own scope, and any other component uses the root scope; the given qualifier
 * and parameters are passed through.
 */
package vi.com.temon.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import unnamed.InjectedService

private class InjectedServiceInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> InjectedService {
    override fun invoke(): InjectedService {
        val scope =
            if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(InjectedService::class, qualifier, parameters)
    }
}
