/*
 * Error subclass whose constructor always takes both a message and a cause.
 */
package unnamed

class ChainedError(message: String, cause: Throwable) : Error(message, cause)
