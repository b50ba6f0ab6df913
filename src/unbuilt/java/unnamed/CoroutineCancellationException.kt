/*
 * A CancellationException that carries its Job in a transient field.
 */
package unnamed

import java.util.concurrent.CancellationException

public class CoroutineCancellationException(
    message: String,
    @JvmField
    @Transient
    val coroutine: Job?
) : CancellationException(message)
