/*
 * Suspends for the given milliseconds by asking the context's Delay to resume the continuation;
 * the Delay is the interceptor when it implements Delay, otherwise DefaultDelay.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DefaultDelay
import kotlinx.coroutines.Delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 延迟协程，不会导致线程阻塞，一段时间后恢复。
 * 如果指定的延迟时间为非正值，则此函数将立即返回而不挂起。
 */
public suspend fun delay(timeMillis: Long) {
    if (timeMillis <= 0) return

    suspendCancellableCoroutine<Unit> { coroutineContext ->
        if (timeMillis < Long.MAX_VALUE) {
            // For Long.MAX_VALUE nothing is scheduled, so the coroutine stays suspended until it
            // is cancelled.
            coroutineContext.context.getDelayExecutor().scheduleResumeAfterDelay(timeMillis, coroutineContext)
        }
    }
}

/**
 * 从CoroutineContext 中获取延迟执行器
 */
public fun CoroutineContext.getDelayExecutor(): Delay = get(ContinuationInterceptor) as? Delay ?: DefaultDelay
