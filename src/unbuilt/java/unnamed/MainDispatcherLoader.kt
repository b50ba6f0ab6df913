/*
 * Picks the main dispatcher once, when the object is initialized. Factories come from
 * FastServiceLoader or from the standard ServiceLoader, chosen by a boolean property that defaults
 * to true. The factory with the highest priority builds the dispatcher and is given the full list.
 * An empty list, or any error thrown along the way, goes to mainDispatcherFailure.
 */
package unnamed

import java.util.ServiceLoader

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal object MainDispatcherLoader {
    private val FAST_SERVICE_LOADER_ENABLED: Boolean = parseBooleanOrDefault(
        "kotlinx.coroutines.fast.service.loader",
        true
    )

    @JvmField
    val MAIN_DISPATCHER: MainCoroutineDispatcher = loadMainDispatcher()

    private fun loadMainDispatcher(): MainCoroutineDispatcher {
        return try {
            val factories = if (FAST_SERVICE_LOADER_ENABLED) {
                FastServiceLoader.loadAll()
            } else {
                ServiceLoader.load(DispatcherFactory::class.java, DispatcherFactory::class.java.classLoader).toList()
            }
            factories.maxByOrNull { it.priority }?.createDispatcher(factories)
                ?: mainDispatcherFailure()
        } catch (e: Throwable) {
            mainDispatcherFailure(e)
        }
    }
}
