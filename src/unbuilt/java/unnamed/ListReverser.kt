/*
 * Offers a static helper that reverses a mutable list in place using Collections.reverse.
 */
package unnamed

import java.util.Collections

open class ListReverser : BaseUtils() {
    companion object {
        @JvmStatic
        fun <T> reverseInPlace(list: MutableList<T>) {
            Collections.reverse(list)
        }
    }
}
