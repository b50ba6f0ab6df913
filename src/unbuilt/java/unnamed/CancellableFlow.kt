/*
 * Delegates all flow behaviour to the wrapped flow, adding an optional job and a cancellable
 * marker.
 */
package unnamed

internal class CancellableFlow<T>(
    flow: CollectableFlow<T>,
    val job: ConnectionJob?,
) : CollectableFlow<T> by flow, CancellableMarker
