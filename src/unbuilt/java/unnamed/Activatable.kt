/*
 * Read-only contract that exposes an active flag and an optional current value.
 */
package unnamed

internal interface Activatable {
    val isActive: Boolean
    val current: yk0?
}
