/*
 * Two outcomes for an event: drop it, or continue with the original.
 */
package unnamed

internal enum class EventAction {
    DROP_EVENT,
    CONTINUE_WITH_ORIGINAL
}
