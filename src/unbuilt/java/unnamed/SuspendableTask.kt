/*
 * A Job that also produces a result of type T when executed.
 */
package unnamed

interface SuspendableTask<T>: Job {

    suspend fun execute(): T
}
