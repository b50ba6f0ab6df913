/*
 * Builds child coroutine contexts with special handling for copyable elements. mergeContexts folds
 * both contexts: a copyable element found under the same key in each is merged, one found in only
 * one context is copied, and plain elements combine by ordinary plus. newCoroutineContext and
 * newScopeContext call it, and the second adds Dispatchers.Default when no interceptor is present.
 * findUndispatchedCoroutine and undispatchedCoroutineFor walk caller frames up to an
 * UndispatchedCoroutine and save the thread context on it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Folds over every element, so an empty context gives false.
 */
public fun containsCopyable(context: CoroutineContext): Boolean =
    context.fold(false) { found, element -> found || element is CopyableContextElement }

public fun mergeContexts(originalContext: CoroutineContext, appendContext: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext {
    val originalHasCopyable = containsCopyable(originalContext)
    val appendHasCopyable = containsCopyable(appendContext)
    // Happy path: does not contain copyable elements, doesn't have to fold over the context
    if (!originalHasCopyable && !appendHasCopyable) return originalContext + appendContext

    // Slow path: merge copyable elements found in both contexts, copy those found only in the original one when requested
    var leftoverContext = appendContext
    // Worked case: original {A copyable under key K, B}, appended {A2 under K, C}. A meets A2, so
    // A.mergeForChild(A2) is kept and K leaves the leftover, while B passes through; the result is
    // {merged A, B} + {C}.
    val combinedContext = originalContext.fold<CoroutineContext>(EmptyCoroutineContext) { folded, elem ->
        if (elem !is CopyableContextElement) return@fold folded + elem
        val parentElement = leftoverContext[elem.key]
        if (parentElement == null) {
            // Only the original side has this key, so the element is copied for a new coroutine
            // and kept as is otherwise.
            folded + if (isNewCoroutine) elem.copyForChild() else elem
        } else {
            leftoverContext = leftoverContext.minusKey(elem.key)
            folded + elem.mergeForChild(parentElement)
        }
    }
    // Copyable elements present only in the appended context are copied too
    if (appendHasCopyable) {
        // The leftover now holds only keys the original lacked, so each copyable element there is
        // copied for the child.
        leftoverContext = leftoverContext.fold<CoroutineContext>(EmptyCoroutineContext) { folded, elem ->
            if (elem is CopyableContextElement) folded + elem.copyForChild() else folded + elem
        }
    }
    // The leftover is added last, so a plain element of the appended context replaces the
    // original's element under the same key.
    return combinedContext + leftoverContext
}

@InternalCoroutinesApi
public fun CoroutineContext.newCoroutineContext(addedContext: CoroutineContext): CoroutineContext {
    // fast path when nothing to do
    if (!containsCopyable(addedContext)) return this + addedContext
    // Passing false keeps copyable elements found only in the receiver as they are, rather than
    // copying them.
    return mergeContexts(this, addedContext, false)
}

@ExperimentalCoroutinesApi
public fun CoroutineScope.newScopeContext(context: CoroutineContext): CoroutineContext {
    // Passing true copies copyable elements found only in the scope's context for the new
    // coroutine.
    val merged = mergeContexts(coroutineContext, context, true)
    return if (merged !== Dispatchers.Default && merged[ContinuationInterceptor] == null) {
        merged + Dispatchers.Default
    } else {
        merged
    }
}

public tailrec fun findUndispatchedCoroutine(frame: CoroutineStackFrame): UndispatchedCoroutine<*>? {
    // A ScopedFrame ends the search with no result.
    if (frame is ScopedFrame) return null
    val backFrame = frame.callerFrame ?: return null
    if (backFrame is UndispatchedCoroutine<*>) return backFrame
    return findUndispatchedCoroutine(backFrame)
}

public fun undispatchedCoroutineFor(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedCoroutine<*>? {
    if (continuation !is CoroutineStackFrame) return null
    if (context[UndispatchedMarker] == null) return null // 有标志位的才进这里
    // The found coroutine stores the context and the old value through saveThreadContext before
    // being returned.
    return findUndispatchedCoroutine(continuation)?.also {
        it.saveThreadContext(context, oldValue)
    }
}

public fun CoroutineContext.coroutineNameOf(): String? = null
