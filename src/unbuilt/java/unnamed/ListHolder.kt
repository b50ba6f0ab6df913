/*
 * Wraps the given list as an Activatable that always reports itself inactive.
 */
package unnamed

class ListHolder(
    override val list: yk0
) : Activatable {
    override val isActive: Boolean get() = false
    override fun toString(): String = super.toString()
}
