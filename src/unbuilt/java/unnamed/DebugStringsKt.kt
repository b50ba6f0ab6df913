/*
 * Debug-string helpers built from class simple names and identity hash codes written in hex.
 */
package unnamed

import kotlin.coroutines.Continuation

internal fun Any.classSimpleName(): String = javaClass.simpleName

internal fun Any.hexAddress(): String = Integer.toHexString(System.identityHashCode(this))

/**
 * If the continuation's own toString throws, the class name plus its identity hash is used
 * instead.
 */
internal fun Continuation<*>.toDebugString(): String =
    when (this) {
        is ContinuationImpl -> toString()
        else -> runCatching { "$this@${hexAddress()}" }.getOrElse { "${javaClass.name}@${hexAddress()}" }
    }
