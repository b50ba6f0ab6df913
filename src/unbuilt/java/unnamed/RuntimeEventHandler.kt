/*
 * Adapts the controller's runtime event handling into a function value that forwards every event.
 */
package unnamed

private class RuntimeEventHandler(
    private val controller: MainBoardController
) : (BoardEvent) -> Unit {
    override fun invoke(event: BoardEvent) {
        controller.handleRuntimeEvent(event)
    }
}
