/*
 * An error callback taking an optional Throwable; subclasses supply both invoke and handleError.
 */
package unnamed

public abstract class CancelHandler2 : (Throwable?) -> Unit {
    public abstract fun handleError(cause: Throwable?)
}
