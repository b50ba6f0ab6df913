/*
 * Declares a coroutine context element that wraps and releases continuations and is found under
 * the companion key Key2. get and minusKey follow one matching rule, so any key that retrieves
 * this element is also the key that removes it: removal leaves EmptyCoroutineContext, and any
 * other key gives null or the context unchanged.
 */
package unnamed

import kotlin.SinceKotlin
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 拦截协程续体的协程上下文元素。
 */
@SinceKotlin("1.3")
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * 持有键.
     */
    public companion object Key2 : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * 返回一个适用于由此[ContinuationInterceptor]拦截的[continuation]的包装版本。
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    public fun releaseContinuation(continuation: Continuation<*>)

    /**
     * 按 [key] 返回此元素；键不匹配时返回 null。
     */
    @Suppress("UNCHECKED_CAST")
    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        /**
         * An ElementKey must both match this element's key and accept it through tryCast; a failed
         * cast yields null instead of throwing.
         */
        if (key is ElementKey) {
            @Suppress("UNCHECKED_CAST")
            return if (key.matchesKey(this.key)) key.tryCast(this) as? E else null
        }

        @Suppress("UNCHECKED_CAST")
        return if (ContinuationInterceptor === key) this as E else null
    }

    /**
     * 返回新上下文，其中从此ContinuationInterceptor中[ContinuationInterceptor.get]返回的元素被删除。
     */
    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is ElementKey<*>) {
            return if (key.matchesKey(this.key) && key.tryCast(this) != null)
                EmptyCoroutineContext else this
        }

        return if (ContinuationInterceptor === key) EmptyCoroutineContext else this
    }
}
