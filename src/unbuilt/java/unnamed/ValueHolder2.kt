package unnamed

/**
 * A value together with a flag telling whether it is ready.
 */
interface ValueHolder2<T> {
    fun isReady(): Boolean

    /**
     * Readable regardless of isReady; nothing here enforces checking it first.
     */
    val value: T
}
