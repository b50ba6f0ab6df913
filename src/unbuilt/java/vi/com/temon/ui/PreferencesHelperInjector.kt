/*
 * Resolves a BasePreferencesHelper from Koin each time it is invoked, with no caching here. A
 * scoped component uses its own scope, and any other component uses the root scope; the given
 * qualifier and parameters are passed through.
 */
package vi.com.temon.ui

import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

private class PreferencesHelperInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> BasePreferencesHelper {
    override fun invoke(): BasePreferencesHelper {
        val scope =
            if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(BasePreferencesHelper::class, qualifier, parameters)
    }
}
