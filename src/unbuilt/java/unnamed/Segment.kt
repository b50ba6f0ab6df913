package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * Example: two pointers and three cleaned slots pack as 0x00020003; the segment counts as removed
 * only at zero pointers with all slots cleaned, and never while it is the tail.
 */
internal abstract class Segment<S : Segment<S>>(
    val id: Long,
    prev: S?,
    pointers: Int
) : LinkedListNode<S>(prev) {

    /**
     * Returns `true` if this segment is logically removed from the linked list.
     */
    override val isRemoved: Boolean get() = cleanedAndPointers == maxSlots && !isTail

    /**
     * Decrements the pointer counter, which is stored in the upper 16 bits,
     * and returns whether this segment became [logically removed][isRemoved].
     */
    fun decPointers(): Boolean =
        cleanedAndPointersUpdater.addAndGet(this, -0x10000) == maxSlots && !isTail

    /**
     * Increments the cleaned-slot counter, which is stored in the lower 16 bits,
     * and removes this segment once it becomes logically removed.
     */
    fun incPointers() {
        if (cleanedAndPointersUpdater.incrementAndGet(this) == maxSlots && !isTail) remove()
    }

    /**
     * Increments the pointer counter if this segment is not logically removed.
     */
    fun tryIncPointers(): Boolean {
        while (true) {
            val cur = cleanedAndPointers
            if (cur == maxSlots && !isTail) return false
            // Retries when the counter changed after it was read, so a segment already counted as
            // removed never gains a pointer.
            if (cleanedAndPointersUpdater.compareAndSet(this, cur, cur + 0x10000)) return true
        }
    }

    /**
     * Cleaned counts above 0xFFFF would carry into the pointer half of the counter.
     */
    abstract val maxSlots: Int

    /**
     * The upper 16 bits count the pointers to this segment,
     * the lower 16 bits count the slots that are already cleaned.
     */
    @Volatile
    private var cleanedAndPointers: Int = pointers shl 16

    companion object {
        private val cleanedAndPointersUpdater = AtomicIntegerFieldUpdater.newUpdater<Segment<*>>(
            Segment::class.java, "cleanedAndPointers")
    }
}
