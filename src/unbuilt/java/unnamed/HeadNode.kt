/*
 * Sentinel list head that reports itself as never removed and throws on any removal attempt.
 */
package unnamed

/**
 * 链表头节点，禁止移除。
 */
internal open class HeadNode : Operation() {
    override val isRemoved: Boolean
        get() = false
    override fun remove(): Boolean = rejectRemoval()
    val isHead get(): Boolean = nextNode === this
    fun rejectRemoval(): Nothing = throw IllegalStateException("head cannot be removed")
}
