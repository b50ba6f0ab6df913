package unnamed

import kotlin.jvm.JvmField

/**
 * A result paired with the handler to invoke on cancellation.
 */
internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
