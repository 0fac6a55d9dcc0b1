package com.talbeza.android.sh_jojo.common.task

import android.content.Context
import android.util.Log
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback

class SyncThread : Thread {
    private val context: Context

    constructor(context: Context) {
        this.context = context
    }

    /**
     * Deletes the content with this id under the current save directory, then starts async removal
     * of content directories there; the lambdas given to done and fail are empty, except that a
     * failed content deletion is logged.
     */
    fun syncContent(id: Long) {
        ContentManager.deleteContents(context.applicationContext, context.getSaveDirectory(), listOf(id))
                .done(DoneCallback { })
                .fail(FailCallback { Log.w(tag, "deleteContents failed for id $id: $it") })

        ContentManager.deleteContentDirAsync(context.getSaveDirectory())
                .done(DoneCallback { })
                .fail(FailCallback { })
    }

    companion object {
        private val tag: String = SyncThread::class.java.simpleName
    }
}
