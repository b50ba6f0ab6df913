/*
 * Adapts a delegate continuation as a reusable ResumableTask. A dispatched resume goes through the
 * delegate's interceptor via resumeCancellable, and an undispatched one calls resumeWith directly.
 * Both first pass the result through recoverResult. The delegate doubles as the caller frame for
 * stack traces, and parentJob is read from the parent handle.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.jvm.JvmField
import kotlinx.coroutines.Job

internal open class ContinuationCoroutine<in T>(
    context: CoroutineContext,
    @JvmField val delegate: Continuation<T>
) : ResumableTask<T>(context, true, true), CoroutineStackFrame {
    final override fun isReusable() = true

    final override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun dispatchResume(dispatchReason: Any?) {
        resumeCancellable(delegate.intercepted(), recoverResult(dispatchReason, delegate))
    }

    override fun resumeUndispatched(result: Any?) {
        delegate.resumeWith(recoverResult(result, delegate))
    }

    val parentJob: Job?
        get() = parentHandle?.parent
}
