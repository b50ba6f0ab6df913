package unnamed

import kotlin.SinceKotlin

/**
 * A frame in a coroutine stack, linked to the frame of its caller.
 */
@SinceKotlin("1.3")
public interface CoroutineStackFrame {
    /**
     * The next stack trace frame in the coroutine stack if any.
     */
    public val callerFrame: CoroutineStackFrame?

}
