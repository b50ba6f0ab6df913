/*
 * Rejects a parallelism level of zero or below with IllegalArgumentException.
 */
package unnamed

internal fun checkParallelism(parallelism: Int) {
    require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
}
