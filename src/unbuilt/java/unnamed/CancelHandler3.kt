/*
 * Abstract handler node that can be called with a Throwable and has a nullable-cause handle
 * method.
 */
package unnamed

abstract class CancelHandler3 : HandlerNode(), Function1<Throwable, Unit> {
    abstract fun handle(cause: Throwable?)
}
