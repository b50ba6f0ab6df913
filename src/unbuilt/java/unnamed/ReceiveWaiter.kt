/*
 * Waiter that carries an element alongside a suspended continuation; a receive resumes it with
 * UnitValue2, and a closed channel fails it with receiveException.
 */
package unnamed

open class ReceiveWaiter<E>(
    val element: E,
    @JvmField val continuation: CancellableContinuation2<UnitValue2>
) : Waiter() {
    override fun receiveElement(): Any? = element
    override fun resumeReceiveClosed(closed: ClosedChannel<*>) {
        continuation.resumeWith(Result.failure(closed.receiveException))
    }
    override fun tryResumeReceive(otherOp: Operation.Desc?): SymbolTag? {
        // otherOp is completed only after tryResume returns non-null; on null, the method returns
        // null without touching it.
        continuation.tryResume(UnitValue2, null) ?: return null
        otherOp?.complete()
        return ResumeTokens.RESUME_TOKEN
    }
    override fun completeResumeReceive() = continuation.completeResume(ResumeTokens.RESUME_TOKEN)
    override fun toString(): String = "$classSimpleName@$hexAddress(${receiveElement()})"
}
