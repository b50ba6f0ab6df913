/*
 * Allocates a single slot from a flow and later releases it, returning the waiters recorded for
 * that slot.
 */
package unnamed

import kotlin.coroutines.Continuation

private class FlowSlotAllocator : FlowSelector<SlotFlow<*>>() {
    @JvmField
    var slot: Long = -1L
    @JvmField
    var cont: Continuation<Unit>? = null
    override fun accepts(flow: SlotFlow<*>): Boolean {
        // A non-negative slot means one is already held, so any further flow is refused.
        if (slot >= 0) return false
        slot = flow.allocateSlot()
        return true
    }

    override fun clauses(flow: SlotFlow<*>): Array<Continuation<Unit>?> {
        val slot = slot
        // Both fields are reset before the waiters are taken, so the allocator can accept a flow
        // again.
        this.slot = -1L
        this.cont = null
        return flow.takeWaiters(slot)
    }
}
