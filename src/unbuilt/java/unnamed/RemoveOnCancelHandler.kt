/*
 * Handler that removes its operation node whenever handleError is called, whatever the cause.
 */
package unnamed

internal class RemoveOnCancelHandler(private val node: Operation) : AbstractDispatchBase() {

    override fun handleError(cause: Throwable?) {
        node.remove()
    }

    override fun toString(): String = "RemoveOnCancel[$node]"
}
