package unnamed

import kotlin.jvm.JvmField

class DelayedContinuation<U, T: U>(@JvmField val timeMillis: Long, uCont: Continuation<U>): CancellableContinuationImpl<T>(uCont.context, uCont), Runnable {

    /**
     * Debug name carries the delay, e.g. "...(timeMillis=500)" for a 500 ms timeout.
     */
    override fun nameString(): String = "${super.nameString()}(timeMillis=$timeMillis)"

    // Runs when the delay has elapsed and ends the continuation with a timeout exception.
    override fun run() {
        resumeWithException(timeoutException(timeMillis, this))
    }
}
