/*
 * Tracks live Activities in creation order by registering Application lifecycle callbacks once
 * through init. Created Activities are added and destroyed ones are removed. Every read, iteration
 * and finish pass locks on the synchronized set itself, so callers never see it change
 * mid-operation. Nothing is tracked until init runs, and Activities created before that call are
 * never recorded.
 */
package com.syravio.temon_base.helper.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet

object ActivityManager {

    /**
     * LinkedHashSet keeps insertion order, so lastOrNull in topActivity yields the most recently
     * created Activity that is still alive.
     */
    private val activitySet: MutableSet<Activity> = Collections.synchronizedSet(LinkedHashSet())

    @Volatile
    private var initialized = false

    private fun addActivity(activity: Activity) {
        synchronized(activitySet) { activitySet.add(activity) }
    }

    private fun removeActivity(activity: Activity) {
        synchronized(activitySet) { activitySet.remove(activity) }
    }

    fun exitActivity(activityClass: Class<out Activity>) {
        synchronized(activitySet) {
            // The match is on the exact runtime class, so subclasses are not finished; filter
            // copies the matches into a list before finish is called.
            activitySet.filter { it.javaClass == activityClass }.forEach { it.finish() }
        }
    }

    fun exitOtherApp(activityClass: Class<out Activity>) {
        synchronized(activitySet) {
            // Every tracked Activity whose exact class differs from the argument is finished, and
            // instances of that class are kept.
            activitySet.filterNot { it.javaClass == activityClass }.forEach { it.finish() }
        }
    }

    /** Returns the top tracked Activity, or null if none is tracked */
    fun topActivity(): Activity? = synchronized(activitySet) { activitySet.lastOrNull() }

    /** Returns the number of Activities currently alive */
    val activityCount: Int get() = synchronized(activitySet) { activitySet.size }

    /** Returns a snapshot of all currently alive Activities */
    fun getAllActivities(): Set<Activity> = synchronized(activitySet) { HashSet(activitySet) }

    @Synchronized
    fun init(application: Application) {
        // Repeated calls return here, so each Activity is added only once per creation.
        if (initialized) return
        application.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = addActivity(activity)
            override fun onActivityDestroyed(activity: Activity) = removeActivity(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        initialized = true
    }

    /**
     * 关闭所有activity
     */
    fun exitApp() {
        // Entries are removed only through onActivityDestroyed, not by this loop.
        synchronized(activitySet) { for (activity in activitySet) activity.finish() }
    }
}
