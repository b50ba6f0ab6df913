package unnamed

import kotlin.jvm.JvmField

/**
 * Task that runs [c]; afterwards, also on failure, it calls `a()` on its task context `b`.
 */
internal class cc1(
    block: Runnable,
    submissionTime: Long,
    taskContext: yb1
) : xb1(submissionTime, taskContext) {
    @JvmField
    val c: Runnable = block

    override fun run() {
        try {
            c.run()
        } finally {
            // Runs even when c throws; the exception still propagates afterwards.
            b.a()
        }
    }

    override fun toString(): String = "Task[${c.a()}@${c.b()}, $a, $b]"
}
