/*
 * A value source that can also be called as a function to get its value.
 */
package unnamed

interface ValueProvider<out V> : ValueSource<V>, () -> V {

    fun getSource(): Source<V>
    fun get(): V

    interface Source<out V> : MemberAccessor, () -> V
}
