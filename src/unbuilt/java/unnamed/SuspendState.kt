package unnamed

import kotlin.PublishedApi
import kotlin.SinceKotlin

/**
 * @suppress **This an internal API and should not be used from general code.**
 */
@PublishedApi
@SinceKotlin("1.3")
internal enum class SuspendState {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal and compareTo results.
     */
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
