/*
 * Provides post, delayed post and cancellation on top of a looper's coroutine scope, where each
 * post launches a job that may delay and then runs the runnable. Jobs are tracked per runnable, so
 * removeCallbacks cancels every pending run of that runnable. Entries are removed as their jobs
 * complete.
 */
package com.syravio.temon_mainboard.runtime

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoroutineHandler(looper: CoroutineLooper) {
    private val scope = looper.scope
    private val jobs = ConcurrentHashMap<Runnable, MutableSet<Job>>()

    fun post(runnable: Runnable): Boolean = schedule(runnable, 0L)

    fun postDelayed(runnable: Runnable, delayMs: Long): Boolean = schedule(runnable, delayMs)

    fun removeCallbacks(runnable: Runnable) {
        // The job set is copied under the lock, and the jobs are cancelled only after the lock is
        // released.
        synchronized(jobs) { jobs.remove(runnable)?.toList() }?.forEach(Job::cancel)
    }

    /**
     * The token is ignored, and every pending job of every runnable is cancelled.
     */
    fun removeCallbacksAndMessages(token: Any?) {
        val allJobs = synchronized(jobs) {
            jobs.values.flatten().also { jobs.clear() }
        }
        allJobs.forEach(Job::cancel)
    }

    private fun schedule(runnable: Runnable, delayMs: Long): Boolean {
        val job = scope.launch {
            // A delay of zero or less runs the runnable without waiting.
            if (delayMs > 0) delay(delayMs)
            runnable.run()
        }
        // If the job has already finished by this point, invokeOnCompletion runs its handler
        // immediately, so the entry is still removed.
        synchronized(jobs) {
            jobs.getOrPut(runnable) { mutableSetOf() }.add(job)
        }
        // Drop the finished job so the runnable's entry disappears once it has no pending jobs.
        job.invokeOnCompletion {
            synchronized(jobs) {
                jobs[runnable]?.let { active ->
                    active.remove(job)
                    if (active.isEmpty()) jobs.remove(runnable)
                }
            }
        }
        // Always reports success, whether or not the job ends up running.
        return true
    }
}
