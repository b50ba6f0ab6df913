package unnamed

import kotlin.coroutines.Continuation
import kotlin.jvm.JvmField

/** Shared empty array of continuations. */
@JvmField
val EMPTY_CONTINUATIONS: Array<Continuation<Unit>> = arrayOf()
