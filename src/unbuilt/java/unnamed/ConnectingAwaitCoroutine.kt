/*
 * Suspends until the given connecting job finishes, and returns at once when the job is null.
 */
package unnamed

import kotlinx.coroutines.Job

private suspend fun awaitConnecting(connecting: Job?) {
    connecting?.join()
}
