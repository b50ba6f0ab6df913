/*
 * Operation base class that leaves resume attempts, completion and closed handling to subclasses;
 * onUndelivered does nothing unless overridden.
 */
package unnamed

abstract class AtomicOp : Operation() {
    abstract fun completeResume()

    abstract fun pendingValue(): Any?

    abstract fun resumeClosed(closed: CloseSignal<*>)

    abstract fun tryResume(otherOp: Operation.PrepareOp?): ResumeToken?

    open fun onUndelivered() {}
}
