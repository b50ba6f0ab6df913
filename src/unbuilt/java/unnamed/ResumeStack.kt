/*
 * Holds frames, each with a saved value, in two parallel fixed-size arrays filled in push order
 * and restored together against a new context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField

internal class ResumeStack(@JvmField val context: CoroutineContext, size: Int) {
    private val values = arrayOfNulls<Any?>(size)
    private val frames = arrayOfNulls<ResumeFrame<Any?>?>(size)
    private var top = 0

    @Suppress("UNCHECKED_CAST")
    fun push(frame: ResumeFrame<*>, value: Any?) {
        // No bound check: pushing more than size entries throws ArrayIndexOutOfBoundsException.
        values[top] = value
        frames[top] = frame as ResumeFrame<Any?>
        top++
    }

    fun restoreAll(newContext: CoroutineContext) {
        // Walks the slots from last to first, restoring each frame with the value pushed alongside
        // it.
        for (index in frames.indices.reversed()) {
            frames[index]!!.restore(newContext, values[index])
        }
    }
}
