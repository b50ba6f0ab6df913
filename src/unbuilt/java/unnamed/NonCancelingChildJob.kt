/*
 * Job whose childCancelled returns false for every child cause.
 */
package unnamed

private class NonCancelingChildJob(parent: Job?) : JobBase(parent) {

    override fun childCancelled(cause: Throwable): Boolean = false
}
