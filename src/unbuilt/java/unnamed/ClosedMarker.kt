/*
 * Holds one shared Symbol instance labelled CLOSED, created once with the object.
 */
package unnamed

object ClosedMarker {
    @JvmField
    val closedSentinel: Symbol = Symbol("CLOSED")
}
