package unnamed

/**
 * An asynchronous stream of values that are delivered to a collector.
 */
public interface CollectableFlow2<out T> {

    /**
     * Collects the values of this flow into [collector].
     */
    public suspend fun collect(collector: FlowCollector<T>)
}
