package unnamed

@JvmField
internal val NO_THREAD_ELEMENTS = SymbolTag("NO_THREAD_ELEMENTS")

/**
 * Fold accumulator starting at 0. The first ResumeFrame replaces 0 with the element itself, a
 * second one turns it into 2, and each later one adds 1.
 */
@Suppress("UNCHECKED_CAST")
private val countElements: (Any?, CoroutineContext.Element) -> Any? =
    { countOrElement, element ->
        if (element is ResumeFrame<*>) {
            ((countOrElement as? Int) ?: 1).let { count ->
                if (count == 0) element else count + 1
            }
        } else {
            countOrElement
        }
    }

@Suppress("UNCHECKED_CAST")
private val findThreadElement: (ResumeFrame<*>?, CoroutineContext.Element) -> ResumeFrame<*>? =
    { result, element ->
        result ?: element as? ResumeFrame<*>
    }

private val updateThreadStates: (ResumeStack, CoroutineContext.Element) -> ResumeStack =
    { state, element ->
        if (element is ResumeFrame<*>) {
            // The value returned by updateThreadState is pushed with its element, so restore can
            // hand it back later.
            state.push(element, element.updateThreadState(state.context))
        }
        state
    }

/**
 * Restores the thread state saved by [updateThreadContext].
 */
internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return // very fast path when there are no thread context elements
    // slow path
    if (oldState is ResumeStack) {
        oldState.restore(context)
    } else {
        // A single-element state is restored through the first ResumeFrame found in the context.
        @Suppress("UNCHECKED_CAST")
        (context.fold(null, findThreadElement)
            as ResumeFrame<Any?>).restoreThreadState(context, oldState)
    }
}

/**
 * Returns 0 when [context] has no thread elements, the element itself when it has one,
 * and their count otherwise.
 */
internal fun countAll(context: CoroutineContext): Any =
    context.fold(0, countElements)!!

/**
 * Update context elements state to new values and return an old state context to restore it later.
 */
internal fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    // A non-null countOrElement skips the fold; null means the context is counted now.
    val count = countOrElement ?: countAll(context)
    @Suppress("IMPLICIT_BOXING_IN_IDENTITY_EQUALS")
    return when {
        count === 0 -> NO_THREAD_ELEMENTS
        count is Int -> context.fold(ResumeStack(context, count), updateThreadStates)
        else -> {
            @Suppress("UNCHECKED_CAST")
            (count as ResumeFrame<Any?>).updateThreadState(context)
        }
    }
}
