package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class LinkedListNode<N: LinkedListNode<N>>(prev: N?) {

    /**
     * Holds null at the tail, a node, or the closed marker, hence typed Any?.
     */
    @Volatile
    private var _next: Any? = null

    @Volatile
    private var _prev: Any? = prev

    val nextRaw: Any?
        get() = _next

    val prev: N?
        get() = _prev as N?

    /**
     * Returns the next node, or `null` if there is none or the list is closed after this node.
     */
    val next: N?
        get() {
            val next = nextRaw
            if (next === ClosedMarker.closed()) return null
            return next as N?
        }

    fun clearPrev() {
        // Clearing the back link stops this node from keeping earlier nodes reachable.
        prevUpdater.lazySet(this, null)
    }

    /**
     * Returns the nearest previous node that is not removed, or `null` if there is none.
     */
    fun findPrevAlive(): N? {
        var n: LinkedListNode<*>? = prev
        while (n != null && n.isRemoved) {
            n = n._prev as LinkedListNode<*>?
        }
        return n as N?
    }

    abstract val isRemoved: Boolean

    /**
     * Returns the nearest following node that is not removed.
     * Fails with a [NullPointerException] if the chain of next nodes ends first.
     */
    fun findNextAlive(): N {
        var n = next!!
        while (n.isRemoved) n = n.next!!
        return n
    }

    /**
     * Also true once the list is closed after this node, since next maps the marker to null.
     */
    fun isTail() = next == null

    /**
     * Removes this node from the list by linking its nearest alive neighbours to each other,
     * repeating until neither of them is removed.
     */
    fun remove() {
        while (true) {
            val prev = findPrevAlive()
            val next = findNextAlive() // we need a guaranteed alive successor (next) of this node
            // Neighbours are relinked with plain writes, not CAS, so a concurrent removal can undo
            // this; the loop then retries.
            next._prev = prev as Any?
            if (prev != null) {// otherwise it was the first node
                prev._next = next
            }
            if (!next.isRemoved && (prev == null || !prev.isRemoved)) {
                return
            }
        }
    }

    /**
     * Appends only to a tail: fails if next is already a node or the closed marker.
     */
    fun compareAndSetNext(value: N): Boolean = nextUpdater.compareAndSet(this, null, value)

    companion object {
        @JvmField
        val nextUpdater : AtomicReferenceFieldUpdater<LinkedListNode<*>, Any> = AtomicReferenceFieldUpdater.newUpdater(LinkedListNode::class.java, Any::class.java, "_next")

        @JvmField
        val prevUpdater : AtomicReferenceFieldUpdater<LinkedListNode<*>, Any> = AtomicReferenceFieldUpdater.newUpdater(LinkedListNode::class.java, Any::class.java, "_prev")
    }
}
