/*
 * A coroutine context element carrying a mutable boolean that starts false, looked up in a context
 * through its companion key Key2.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField

/**
 * [CoroutineContext.Element] implementation that carries a boolean [enabled] flag.
 */
@PublishedApi
internal class FlagContextElement : AbstractCoroutineContextElement(Key2) {

    @JvmField
    var enabled: Boolean = false

    companion object Key2 : CoroutineContext.Key<FlagContextElement>
}
