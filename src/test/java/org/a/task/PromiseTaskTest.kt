/*
 * These tests check PromiseTask's promise. It resolves with compute()'s result, rejects with the
 * exception compute threw, rejects with CancellationException after cancel, and passes on each
 * notifyProgress value. settle() polls until the promise leaves pending, idling the main looper on
 * each pass so work queued there runs while the test thread waits.
 */
package org.a.task

import android.os.Looper
import org.jdeferred.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PromiseTaskTest {
    /**
     * The body gets the task itself so it can report progress from inside compute.
     */
    private class Task(private val body: (Task) -> String) : PromiseTask<Unit, Int, String>() {
        override fun compute(): String = body(this)
        fun report(value: Int) = notifyProgress(value)
    }

    private fun <T> settle(promise: Promise<T, Throwable, Int>): Promise<T, Throwable, Int> {
        // After 10 seconds settle returns the promise still pending, and the caller's assertion
        // fails instead of hanging.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (promise.isPending && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return promise
    }

    @Test
    fun resolvesWithTheResultAndForwardsProgress() {
        val progress = mutableListOf<Int>()
        var result: String? = null
        val task = Task { it.report(50); "done" }
        // JDeferred does not replay progress to listeners added later, so the listeners are
        // attached before execute.
        task.promise().progress { progress.add(it) }.done { result = it }
        task.execute()
        assertTrue(settle(task.promise()).isResolved)
        assertEquals("done", result)
        assertEquals(listOf(50), progress)
    }

    @Test
    fun rejectsWithTheErrorThatComputeThrew() {
        var error: Throwable? = null
        val task = Task { throw IllegalStateException("broken") }
        task.promise().fail { error = it }
        task.execute()
        assertTrue(settle(task.promise()).isRejected)
        assertEquals("broken", error!!.message)
    }

    @Test
    fun rejectsWithCancellationWhenCancelled() {
        // The 200 ms sleep keeps compute from finishing before cancel(true) is called.
        val task = Task { Thread.sleep(200); "late" }
        task.execute()
        task.cancel(true)
        var error: Throwable? = null
        // JDeferred calls fail at once on an already rejected promise, so error is set before the
        // assertion; if settle timed out, error stays null.
        settle(task.promise()).fail { error = it }
        assertTrue(error is CancellationException)
    }
}
