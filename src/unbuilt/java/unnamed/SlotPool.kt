/*
 * Pool of slots in a growing array guarded by the pool's monitor; acquire hands out a slot that
 * accepts the pool, and release resumes what that slot's clauses return.
 */
package unnamed

abstract class SlotPool<S : FlowSelector<*>> {
    var slots: Array<S?>? = null
        private set
    var allocated = 0
        private set
    private var index = 0

    fun acquire(): S = synchronized(this) {
        val existing = slots ?: createArray(2).also { slots = it }
        // The array starts at two entries and doubles once every entry is allocated, so 2 of 2
        // grows to 4.
        val array = if (allocated >= existing.size) existing.copyOf(2 * existing.size).also { slots = it } else existing
        var idx = index
        var slot: S
        // Scan from the last position, wrapping around, until a slot accepts this pool
        do {
            slot = array[idx] ?: newSlot().also { array[idx] = it }
            if (++idx >= array.size) idx = 0
        } while (!slot.accepts(this))
        // The next scan starts after the slot just taken.
        index = idx
        allocated++
        slot
    }
    abstract fun createArray(size: Int): Array<S?>
    abstract fun newSlot(): S
    fun release(slot: S) {
        val i = synchronized(this) {
            --allocated
            if (allocated == 0) index = 0
            slot.clauses(this)
        }
        // Resumption runs after the monitor is released, never inside the pool's lock.
        for (h in i) h?.resumeWith(Result.success(Unit))
    }

}
