/*
 * Job completed once by a value: test tries to complete it, and execute suspends until it
 * completes.
 */
package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal class OneShotChannel<T>(parent: Job?) : JobBase(true), ValuePredicate<T> {
    init { attachParent(parent) }

    override fun isBuffered() = true


    override suspend fun execute(): Any? = suspendCoroutineUninterceptedOrReturn {
        awaitCompletion(it)
    }

    override fun test(value: T): Boolean = tryComplete(value)

}
