/*
 * Three overflow choices: suspend, drop the oldest or drop the latest.
 */
package unnamed

enum class BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
