/*
 * Array of atomically settable slots that reads null past its end. A write beyond the end copies
 * into a larger array, which is published through the volatile field.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.max

class GrowableAtomicArray<T>(initialCapacity: Int) {
    @Volatile
    private var array = AtomicReferenceArray<T>(initialCapacity)
    fun size(): Int = array.length()

    operator fun get(index: Int): T? = array.let { array ->
        if (index < array.length()) array[index] else null
    }

    operator fun set(index: Int, value: T?) {
        var array = this.array
        val size = array.length()
        if (index < size) {
            array[index] = value
            return
        }
        // Grow to hold the index, at least doubling the current length
        array = AtomicReferenceArray(max(index + 1, size * 2))
        for (i in 0 until size) array[i] = this.array[i]
        array[index] = value
        this.array = array
    }
}
