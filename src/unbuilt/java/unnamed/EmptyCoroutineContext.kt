/*
 * A coroutine context with no elements: get finds nothing, fold returns the initial value
 * untouched, plus returns the other context unchanged and minusKey returns itself. readResolve
 * makes deserialization yield this single object.
 */
package unnamed

import java.io.Serializable
import kotlin.SinceKotlin

@SinceKotlin("1.3")
public object EmptyCoroutineContext : CoroutineContext, Serializable {
    private const val serialVersionUID: Long = 0
    private fun readResolve(): Any = EmptyCoroutineContext

    public override fun <E : Element> get(key: Key<E>): E? = null
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial
    public override fun plus(context: CoroutineContext): CoroutineContext = context
    public override fun minusKey(key: Key<*>): CoroutineContext = this
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
