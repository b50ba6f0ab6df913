/*
 * Two named Symbol marker objects, exposed to Java as plain fields.
 */
package unnamed

import kotlin.jvm.JvmField

@JvmField
internal val NO_DECISION: Any = Symbol("NO_DECISION")

@JvmField
internal val RETRY_ATOMIC: Any = Symbol("RETRY_ATOMIC")
