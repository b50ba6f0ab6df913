/*
 * Adds isSettled to CommandThread; it simply returns isDone.
 */
package unnamed

val CommandThread.isSettled: Boolean
    get() = isDone
