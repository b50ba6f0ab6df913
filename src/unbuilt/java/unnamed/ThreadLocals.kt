/*
 * Pairs a value with this ThreadLocal inside a new ResumeFrameImpl.
 */
package unnamed

fun <T> ThreadLocal<T>.wrapThreadLocal(
    value: T
): ResumeFrame<T> = ResumeFrameImpl(value, this)
