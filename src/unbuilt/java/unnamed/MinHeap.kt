/*
 * Array-backed binary min-heap whose nodes store their own heap and index, so remove(node) finds
 * its slot directly instead of searching. insert grows the array, appends at the end and sifts up;
 * removeAt moves the last element into the vacated slot and sifts whichever way restores order.
 * peek, remove and poll lock on the heap object, while insert, removeAt and the sift helpers take
 * no lock themselves.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

@InternalCoroutinesApi
internal open class MinHeap<T> where T: IndexedHeapNode, T: Comparable<T> {
    /**
     * Allocated lazily; slots at or beyond size are null.
     */
    var heap: Array<T?>? = null
    /**
     * Volatile, so size() and isEmpty() read outside the lock see the latest written value.
     */
    @Volatile
    private var _size = 0

    @PublishedApi
    internal fun insert(node: T) {
        // This link marks membership; remove() checks it to reject nodes not currently in a heap.
        node.heap = this
        val heap = grow()
        val index = size()
        setSize(index + 1)
        heap[index] = node
        node.index = index
        //== raise the new element
        siftUp(index)
    }


    @PublishedApi
    internal fun peekNode(): T? = heap?.get(0)

    fun size(): Int = _size

    fun isEmpty(): Boolean = size() == 0

    fun peek(): T? = synchronized(this) { peekNode() }

    /**
     * The first call allocates 4 slots; after that, capacity doubles when full, so inserting a
     * fifth node copies 4 slots into 8.
     */
    fun grow(): Array<T?> {
        val heap = heap
        if (heap == null) {
            val newHeap = arrayOfNulls<IndexedHeapNode>(4) as Array<T?>
            this.heap = newHeap
            return newHeap
        }

        if (size() >= heap.size) {
            val newHeap = heap.copyOf(size() * 2)
            this.heap = newHeap
            return newHeap
        }
        return heap
    }

    fun remove(node: T): Boolean = synchronized(this) {
        // removeAt clears heap on the removed node, so a second remove of the same node returns
        // false.
        if (node.heap === null) return false

        val i = node.index
        removeAt(i)
        return true
    }

    @PublishedApi
    internal fun removeAt(index: Int): T {
        val heap = heap!!
        setSize(size() - 1)

        // When index is the last slot, nothing is swapped and that element is taken out directly.
        // Otherwise the last element is moved in and compared with its parent, e.g. removing index
        // 3 from size 5 swaps 3 with 4 and compares against parent 1.
        if (index < size()) {
            swap(index, size())
            val parent = (index - 1) / 2
            if (index > 0) {
                @Suppress("UNCHECKED_CAST")
                if ((heap[index] as Comparable<T>) < heap[parent]!!) {
                    swap(index, parent)
                    siftUp(parent)
                } else {
                    siftDown(index)
                }
            } else {
                siftDown(index)
            }
        }

        // After any swap, the removed node sits in the old last slot, which is cleared, and the
        // node's heap link and index are reset.
        val result = heap[size()]!!
        result.heap = null
        result.index = -1
        heap[size()] = null

        return result
    }

    fun poll(): T? =
        synchronized(this) {
            when {
                size() > 0 -> removeAt(0)
                else -> null
            }
        }

    fun setSize(value: Int) {
        _size = value
    }

    /**
     * The children of i are 2i+1 and 2i+2; the left child wins ties, and the loop stops once the
     * node is no larger than its smaller child.
     */
    fun siftDown(index: Int) {
        var now = index

        while (true) {

            val leftChild = now * 2 + 1
            if (leftChild >= size()) break

            val heap = heap!!
            val rightChild = leftChild + 1

            val minChild = if (
                rightChild < size()
                && @Suppress("UNCHECKED_CAST")
                (heap[rightChild] as Comparable<T>) < heap[leftChild]!!
            ) {
                rightChild
            } else {
                leftChild
            }

            @Suppress("UNCHECKED_CAST")
            if ((heap[now] as Comparable<T>) <= heap[minChild]!!) {
                break
            }
            swap(now, minChild)
            now = minChild
        }
    }

    /**
     * The parent of i is (i-1)/2, so index 5 can rise to 2 and then to 0; the loop stops once the
     * parent is not greater.
     */
    fun siftUp(index: Int) {
        var now = index

        while (now > 0) {
            val heap = heap!!
            val parent = (now - 1) / 2

            val child = heap[now]!!
            val parentNode = heap[parent]!!


            // if current node is < parent, we need to switch
             if (parentNode <= child) {
                break
            }
            swap(now, parent)
            now = parent
        }
    }

    /**
     * Both nodes get their stored index updated, which keeps later remove(node) calls pointing at
     * the right slot.
     */
    fun swap(i: Int, j: Int) {
        @Suppress("UNCHECKED_CAST")
        val i1 = heap!![j]!!
        @Suppress("UNCHECKED_CAST")
        val i2 = heap!![i]!!
        heap!![i] = i1
        heap!![j] = i2
        i1.index = i
        i2.index = j
    }
}
