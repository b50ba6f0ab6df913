/*
 * Delegates all ValueHolder members to flow and carries an optional Job.
 */
package unnamed

class JobBoundFlow<T>(
    flow: ValueHolder<T>,
    val job: Job?
): ValueHolder<T> by flow, CollectableFlow<T>
