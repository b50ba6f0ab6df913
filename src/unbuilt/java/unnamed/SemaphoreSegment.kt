/*
 * Stores one segment's cells in an atomic array sized by segmentSize, which maxSlots also reports.
 * setTakenAt writes the taken marker into a cell and then increments the pointer count.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray

internal class SemaphoreSegment(id: Long, prev: SemaphoreSegment?, pointers: Int) : Segment<SemaphoreSegment>(id, prev, pointers) {
    @JvmField
    var cells: AtomicReferenceArray<Any?> = AtomicReferenceArray<Any?>(SemaphoreSegmentKt.segmentSize())

    override val maxSlots: Int
        get() = SemaphoreSegmentKt.segmentSize()

    fun setTakenAt(index: Int) {

        val taken: Any = SemaphoreSegmentKt.takenSymbol()
        cells.set(index, taken)
        incPointers()
    }

    override fun toString(): String {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']'.code.toChar()
    }
}
