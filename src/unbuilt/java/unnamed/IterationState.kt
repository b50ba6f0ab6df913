/*
 * Names four iteration states: Ready, NotReady, Done and Failed.
 */
package unnamed

enum class IterationState {
    Ready,
    NotReady,
    Done,
    Failed
}
