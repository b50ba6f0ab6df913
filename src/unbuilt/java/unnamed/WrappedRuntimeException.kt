/*
 * A RuntimeException that requires both a message and the underlying cause.
 */
package unnamed

class WrappedRuntimeException(message: String, cause: Throwable) : RuntimeException(message, cause)
