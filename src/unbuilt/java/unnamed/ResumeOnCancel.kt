/*
 * Resumes its stored continuation with Unit when cancelled or invoked, and ignores the cause.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeOnCancel(
    @JvmField val continuation: Continuation<Unit>,
) : CompletionListener() {
    override fun onCancel(cause: Throwable?) {
        continuation.resume(Unit)
    }

    override fun invoke(cause: Throwable?) {
        // Because invoke forwards here, every invocation resumes the continuation, whatever the
        // cause.
        onCancel(cause)
    }
}
