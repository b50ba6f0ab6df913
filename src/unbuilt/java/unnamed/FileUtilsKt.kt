/*
 * Extends File with recursive bottom-up deletion and a last-dot filename extension.
 */
package unnamed

import java.io.File

public fun File.deleteRecursively(): Boolean {
    return walkBottomUp().fold(true) { res, it -> (it.delete() || !it.exists()) && res }
}

public inline val File.extension: String
    get() = name.substringAfterLast('.', "")
