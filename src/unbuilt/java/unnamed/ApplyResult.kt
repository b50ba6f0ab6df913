/*
 * Outcome of an apply: fully applied, partially applied, or failed.
 */
package unnamed

enum class ApplyResult {
    APPLIED,
    PARTIAL,
    FAILED
}
