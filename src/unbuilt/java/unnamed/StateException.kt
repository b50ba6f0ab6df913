/*
 * An IllegalStateException carrying only a message, which may be null.
 */
package unnamed

class StateException(message: String?) : IllegalStateException(message)
