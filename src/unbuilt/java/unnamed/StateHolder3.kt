/*
 * Wraps one Activatable and exposes it as a public Java field.
 */
package unnamed

class StateHolder3(
    @JvmField val state: Activatable
)
