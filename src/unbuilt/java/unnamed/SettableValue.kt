/*
 * Adds a setter to a readable value; @UnsafeVariance lets covariant V appear as a parameter.
 */
package unnamed

interface SettableValue<out V> : ValueProvider<V>, ValueSource {
    fun set(value: @UnsafeVariance V)
}
