package com.talbeza.android.sh_jojo.common.task

import android.content.Context
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.cache2.CachingRepository
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.util.setSaveLocationType
import org.a.task.PromiseTask

class MoveContentTask(private val context: Context,
                      /** 最低所要時間 (msec) */
                      private val minDuration: Long) : PromiseTask<Void, Void, Unit>() {
    @Throws(InterruptedException::class)
    override fun compute(): Unit {
        // Sleeper thread that sets the minimum duration: the join below waits for it, so the task
        // takes at least minDuration ms even when the copy is quick.
        val th = Thread(Runnable {
            Thread.sleep(minDuration)
        })
        th.start()
        // Downloads are cancelled before the repository is walked.
        ContentDownloadRegistry.cancelAll()

        val fromM = ContentManager.createRepository(context)
        // Each record is stored again through internal storage, which clears its download flags,
        // since its files stayed on the storage that is gone.
        val toM = CachingRepository(fromM, context.filesDir)

        // Walks the repository in pages of 100 entities.
        for (cdwList in fromM.pagesOf(100)) {
            for (c in cdwList.entities) {
                toM.insert(c)
            }
        }

        th.join()

        // The save location switches to internal only after the copy loop and the minimum wait are
        // both done.
        context.setSaveLocationType(SaveLocationType.INTERNAL_STORAGE)
    }
}
