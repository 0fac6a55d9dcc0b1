/*
 * Counts the application's started activities through lifecycle callbacks, so other code can ask
 * whether any of its activities is currently started. Only the start and stop callbacks change
 * state. All the others are empty.
 */
package com.talbeza.android.sh_jojo.common.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

object ActivityTracker : Application.ActivityLifecycleCallbacks {

    private val TAG = this::class.java.simpleName

    /** 開始済みのActivityの数 */
    @Volatile
    private var startedCount = 0

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        // 処理不要
    }

    override fun onActivityStarted(activity: Activity?) {
        // Each activity's start is matched by a later stop, so the count goes back to zero once
        // every started activity has stopped.
        startedCount += 1
        logState(activity, "started")
    }

    override fun onActivityResumed(activity: Activity?) {
        // 処理不要
    }

    override fun onActivityPaused(activity: Activity?) {
        // 処理不要
    }

    override fun onActivityStopped(activity: Activity?) {
        startedCount -= 1
        logState(activity, "stopped")
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        // 処理不要
    }

    override fun onActivityDestroyed(activity: Activity?) {
        // 処理不要
    }

    @JvmStatic
    fun isAnyActivityStarted(): Boolean {
        return startedCount > 0
    }


    private fun logState(activity: Activity?, message: String) {
        "${activity?.javaClass?.simpleName} on ${message}; Application has ${startedCount} started activities."
    }
}
