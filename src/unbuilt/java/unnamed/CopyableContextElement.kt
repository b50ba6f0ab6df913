package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Defines elements that can be copied for child coroutines.
 */
@DelicateCoroutinesApi
@ExperimentalCoroutinesApi
public interface CopyableContextElement<S> : ResumeFrame<S> {
    /**
     * Returns a copy of this element for a child coroutine.
     */
    public fun copyForChild(): CopyableContextElement<S>

    /**
     * Merges this element with the element of the same key from the child's context.
     *
     * @param overwritingElement element from the new context that overwrites this element
     */
    public fun mergeForChild(overwritingElement: CoroutineContext.Element): CoroutineContext
}
