/*
 * Three retention levels: SOURCE, BINARY and RUNTIME.
 */
package unnamed

enum class Retention {
    SOURCE,
    BINARY,
    RUNTIME
}
