/*
 * Holds either a segment or the closed sentinel; reading segment on the sentinel throws
 * IllegalStateException.
 */
package unnamed

@JvmInline
value class SegmentOrClosed<S : s31<S>>(val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    val segment: S
        get() = if (value === closedSentinel) {
            error("Does not contain segment")
        } else {
            value as S
        }

    fun isClosed(): Boolean =
        value === closedSentinel
}
