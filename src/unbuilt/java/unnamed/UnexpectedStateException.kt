/*
 * An open RuntimeException with no message that can be thrown or subclassed.
 */
package unnamed

open class UnexpectedStateException : RuntimeException()
