/*
 * A Runnable with a mutable submission time and task context; the no-argument constructor uses 0
 * and ec1.f.
 */
package unnamed

abstract class ScheduledTask2(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable {
    constructor() : this(0, ec1.f)
}
