/*
 * Adapts a coroutine dispatcher to Executor, dispatching each runnable with an empty context.
 */
package unnamed

import java.util.concurrent.Executor

internal class DispatcherExecutor(
    @JvmField
    var dispatcher: CoroutineDispatcher,
) : Executor {

    override fun execute(runnable: Runnable) {
        dispatcher.dispatch(EmptyCoroutineContext, runnable)
    }

    override fun toString(): String = dispatcher.toString()
}
