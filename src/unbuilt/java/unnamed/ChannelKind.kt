/*
 * Marks a channel as one of two kinds, TRACK or LOCK.
 */
package unnamed

internal enum class ChannelKind {
    TRACK,
    LOCK
}
