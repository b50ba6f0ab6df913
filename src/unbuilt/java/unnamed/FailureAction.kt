/*
 * Two possible outcomes when an operation fails: rollback or reject.
 */
package unnamed

enum class FailureAction {
    ROLLBACK,

    REJECT,
}
