/*
 * Copies the files of every stored content body from sourceDir to targetDir, reading the store one
 * page at a time. Progress is reported as a fraction from 0 to 1 of the total body count.
 * Cancellation is checked before each body and each file. Any failure during paging or copying is
 * rethrown as a CopyException.
 */
package com.talbeza.android.ebook.content.storage

import com.talbeza.android.ebook.common.CopyException
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.repository.ContentStore
import org.a.task.PromiseTask
import java.io.File
import java.io.IOException

class FileCopyTask(
        private val store: ContentStore,
        private val pageSize: Int,
        private val sourceDir: File,
        @JvmField val targetDir: File): PromiseTask<Void, Double, Unit>() {

    private var total: Int = 0
    private var done: Int = 0

    override fun compute() {
        total = store.count()
        // An empty store returns before any progress is reported, which also avoids dividing by a
        // zero total.
        if (total<=0) return
        try {
            store.pagesOf(pageSize).forEach { page ->
                page.entities.forEach { body ->
                    if (isCancelled) return
                    val source = ContentDirectory(sourceDir, body)
                    val target = ContentDirectory(targetDir, body)
                    // Example: with total 4, done 1 and a body of 2 files, progress goes 0.25,
                    // then 0.375 after the first file, then 0.5 after the second.
                    val baseProgress = done.toDouble()/total.toDouble()
                    val bodyFiles = body.files.size
                    body.files.forEachIndexed { i, file ->
                        if (!isCancelled) {
                            val sourceFile = source.getFile(file.path)
                            val targetFilePath = target.getFile(file.path)
                            // A missing source file is skipped, but progress still advances for
                            // it.
                            if (sourceFile.exists()) {
                                copyFile(sourceFile, targetFilePath)
                            }
                            notifyProgress(baseProgress + (i+1).toDouble()/bodyFiles.toDouble()/total.toDouble())
                        }
                    }
                    done++
                }
            }
        } catch (e: Exception) {
            // IOExceptions from copyFile and exceptions from the store are both wrapped here.
            throw CopyException(e)
        }
    }

    private fun copyFile(from: File, to: File) {
        val dir = to.parentFile
        when {
            // A parent that exists but is not a directory fails, and so does a parent that cannot
            // be created.
            dir.exists() -> if (!dir.isDirectory) throw IOException("already exists, not directory: ${dir.absolutePath}")
            !dir.mkdirs() -> throw IOException("failed creation: ${dir.absolutePath}")
        }
        // Opening the target output stream overwrites an existing file.
        from.inputStream().use { input ->
            to.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
}
