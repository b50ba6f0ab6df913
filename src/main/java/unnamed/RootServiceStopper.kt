/*
 * When invoked, gets MainBoardController from Koin's root scope and releases it; if the lookup
 * throws, nothing is released and no error escapes.
 */
package unnamed

import com.syravio.temon_mainboard.MainBoardController
import org.koin.core.context.GlobalContext

internal object RootServiceStopper : () -> Unit {
    override fun invoke() {
        runCatching { GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>() }
            .getOrNull()
            ?.release()
    }
}
