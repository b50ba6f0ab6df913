/*
 * Property type that is itself a function from receiver T to V, with a getter that is also
 * callable.
 */
package unnamed

internal interface ValueProperty<T, V> : ValueSource<V>, (T) -> V {

    fun getter(): ValueGetter<T, V>
    fun get(receiver: T): V

    interface ValueGetter<T, V> : ValueAccessor<V>, (T) -> V
}
