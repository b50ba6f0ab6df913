/*
 * Base for operations that are ordered by their descriptor's priority and then applied to an
 * affected value.
 */
package unnamed

internal abstract class ConflictableOperation {

    abstract val descriptor: Descriptor<*>?

    fun precedes(that: ConflictableOperation): Boolean {
        // If either descriptor is null, neither operation precedes the other; otherwise the lower
        // priority value comes first.
        val thisPriority = descriptor?.priority() ?: return false
        val thatPriority = that.descriptor?.priority() ?: return false
        return thisPriority < thatPriority
    }

    abstract fun applyTo(affected: Any?): Any?

    override fun toString(): String = "${classSimpleName()}@${hexAddress()}"
}
