/*
 * A shared handle that does nothing on dispose, has no parent and refuses child cancellation by
 * returning false.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

@InternalCoroutinesApi
public object NoOpHandle : Releasable, ChildLink {
    override fun dispose() {}
    override fun childCancelled(cause: Throwable): Boolean = false
    override val parent: ConnectionJob? get() = null
    override fun toString(): String = "NonDisposableHandle"
}
