package unnamed

/**
 * A flow that holds a current [value].
 */
interface ValueHolder<T> : CollectableFlow<T> {

    /**
     * The current value.
     */
    val value: T
}
