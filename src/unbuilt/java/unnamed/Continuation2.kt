/*
 * Extends Awaitable with test, which returns a Boolean for each value it is given.
 */
package unnamed

interface Continuation2<T>: Awaitable<T> {

    fun test(data: T): Boolean
}
