/*
 * Two run modes, automatic and manual.
 */
package unnamed

enum class RunMode {
    AUTO,
    MANUAL,
}
