package unnamed

import kotlin.coroutines.coroutineContext

/**
 * Holds a single state value and wakes the collecting slots whenever it changes.
 */
class StateHolder<T>(initial: Any) : SlotPool<StateSlot>(), MutableValue<T>, StreamSource {
    @Volatile
    private var _state = initial // T | NULL

    var sequence = 0

    override suspend fun collect(collector: ValueCollector<T>) {
        val slot = acquire()
        try {
            if (collector is BlockFlow<*>) (collector as BlockFlow<*>).collectBlock()
            val job = coroutineContext[Job]
            var cur: Any? = null // current emitted value
            while (true) {
                val state = _state
                job?.ensureActive()
                // cur starts as null and _state never holds null, so the first pass always emits;
                // later passes emit only when the state no longer equals the last emitted value.
                if (cur == null || cur != state) {
                    val box = state
                    // The sentinel stands in for null because compareAndSet takes a non-null
                    // state.
                    collector.emit(if (box === SentinelValues.NULL) null else box as T)
                    cur = state
                }
                // A pending signal means the state may have changed, so recheck at once; otherwise
                // suspend until compareAndSet signals.
                if (!slot.tryConsume()) {
                    slot.awaitSignal()
                }
            }
        } finally {
            // The slot is freed even when collection ends by cancellation.
            release(slot)
        }
    }
    override var value: T
        get() {
            val value = _state
            return if (value === SentinelValues.NULL) null as T else value as T
        }
        set(value) {
            // Passing null as expectedState makes the update unconditional.
            compareAndSet(null, value ?: SentinelValues.NULL)
        }

    override suspend fun emit(value: T) {
        this.value = value
    }

    override fun tryEmit(value: T): Boolean {
        this.value = value
        return true
    }

    override fun newSlot(): StateSlot = StateSlot()

    override fun createArray(size: kotlin.Int): kotlin.Array<StateSlot?> = arrayOfNulls(size)

    /**
     * Returns false only for a non-null expectedState that does not match. An odd sequence means
     * some caller is signalling slots.
     */
    fun compareAndSet(expectedState: Any?, newState: Any): kotlin.Boolean {
        copySlots()
        var curSequence: kotlin.Int
        var curSlots: kotlin.Array<StateSlot?>?
        synchronized(this) {
            val value = _state
            if (expectedState != null && value != expectedState) return false // CAS support
            if (value == newState) return true // already in the requested state
            _state = newState
            curSequence = sequence
            if (curSequence and 1 != 0) { // there is already concurrent update in progress
                sequence = curSequence + 2 // keep it odd so the running update notifies again
                return true // updated
            }
            sequence = ++curSequence // make it odd (update in progress)
            curSlots = copySlots()
        }
        // Increment sequence again after we're done
        while (true) {

            // Slots are signalled outside the lock, so other updates can run and bump the sequence
            // meanwhile.
            curSlots?.forEach { slot ->
                slot?.signal()
            }
            // Take sequence again and check for concurrent modification
            synchronized(this) {
                val currentSequence = sequence
                if (currentSequence == curSequence) { // nothing changed, we are done
                    this.sequence = curSequence + 1 // make sequence even again
                    return true // done
                }
                // reread everything for the next loop under the lock
                curSequence = currentSequence
                curSlots = copySlots()
            }
        }
    }

}
