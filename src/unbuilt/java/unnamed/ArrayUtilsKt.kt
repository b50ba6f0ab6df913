/*
 * Makes arrays with another array's runtime element class, and rejects an exclusive end index that
 * is past the size.
 */
package unnamed

internal fun <T> newArray(reference: Array<T>, size: Int): Array<T> {
    val array = java.lang.reflect.Array.newInstance(reference::class.java.componentType, size)
    @Suppress("UNCHECKED_CAST")
    return array as Array<T>
}

internal fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
