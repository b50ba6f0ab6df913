/*
 * Declares the sending side of a channel: a suspending send, a non-suspending trySend, and close
 * with an optional cause.
 */
package unnamed

public interface SendChannel<in E> {
    public suspend fun send(element: E)
    public fun trySend(element: E): Any
    public fun close(cause: Throwable? = null): Boolean
}
