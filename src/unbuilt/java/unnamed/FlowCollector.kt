package unnamed

/**
 * Target that receives values one by one through [emit].
 */
public interface FlowCollector<in T> {
    /**
     * Receives the next [value].
     */
    public suspend fun emit(value: T)
}
