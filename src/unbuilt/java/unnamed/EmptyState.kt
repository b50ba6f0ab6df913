/*
 * Activatable state that holds no handle, only an active flag; it prints as Empty{Active} or
 * Empty{New}.
 */
package unnamed

internal class EmptyState(val active: Boolean) : Activatable {

    override val current: ActivationHandle?
        get() = null

    override val isActive: Boolean
        get() = active

    override fun toString(): String {
        return "Empty{" + (if (isActive) "Active" else "New") + '}'
    }
}
