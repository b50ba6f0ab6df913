/*
 * Runnable that resumes the continuation with UnitValue2 through resumeUndispatched and the stored
 * dispatcher.
 */
package unnamed

class DispatchedResume(
    val dispatcher: CoroutineDispatcher,
    val continuation: CancellableContinuation2<UnitValue2>
) : Runnable {
    override fun run() {
        continuation.resumeUndispatched(dispatcher, UnitValue2)
    }
}
