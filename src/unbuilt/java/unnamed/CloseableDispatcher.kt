package unnamed

import java.io.Closeable

/**
 * A dispatcher that can be closed using its [close] function.
 */
public abstract class CloseableDispatcher : qj(), Closeable {
    /**
     * Key of [CloseableDispatcher], derived from the base dispatcher key.
     * */
    @ExperimentalStdlibApi
    public companion object Key : k<qj, CloseableDispatcher>(qj, { it as? CloseableDispatcher })

    /**
     * Closes this dispatcher.
     */
    public abstract override fun close()
}
