/*
 * On cancellation, marks the slot at index in segment as taken, whatever the cause.
 */
package unnamed

internal class CancelSemaphoreHandler(val segment: SemaphoreSegment, val index: Int) : CancelHandler() {
    override fun handleError(cause: Throwable?) {
        segment.setTakenAt(index)
    }

    override fun invoke(cause: Throwable?) = handleError(cause)

    override fun toString() = "CancelSemaphoreAcquisitionHandler[$segment, $index]"
}
