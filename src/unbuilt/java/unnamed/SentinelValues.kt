/*
 * Three distinct marker objects, each a Symbol labelled with its name.
 */
package unnamed

import kotlin.jvm.JvmField

@JvmField internal val NULL = Symbol("NULL")

@JvmField internal val UNINITIALIZED = Symbol("UNINITIALIZED")

@JvmField internal val DONE = Symbol("DONE")
