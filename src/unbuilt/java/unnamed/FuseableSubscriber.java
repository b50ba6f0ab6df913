package unnamed;

/**
 * A queue that can negotiate a fusion mode with its upstream.
 *
 * @param <T> the value type
 */
public interface FuseableSubscriber<T> extends SimpleQueue<T> {
    /**
     * Request a negotiation of fusion mode with the upstream.
     *
     * @param mode the requested fusion mode
     * @return the established fusion mode
     */
    int requestFusion(int mode);
}
