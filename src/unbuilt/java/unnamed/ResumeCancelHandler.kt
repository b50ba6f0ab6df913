/*
 * On invocation, resumes the continuation with the job's exceptional cause as a failure, or with
 * its state as success.
 */
package unnamed

class ResumeCancelHandler<T>(private val continuation: CancellableContinuation<T>): HandlerNode() {
    override fun invoke(cause: Throwable?) {
        val state = job.state
        val result = if (state is CompletedExceptionally) Result.failure<T>(state.cause) else Result.success(state.readState<T>())
        continuation.resumeWith(result)
    }

}
