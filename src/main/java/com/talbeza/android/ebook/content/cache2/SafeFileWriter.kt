/*
 * Copies a stream into a temporary sibling ending in .temp and renames it onto the target only
 * after the whole copy succeeds. A failed copy therefore leaves no partial file at the target
 * path. Both write variants go through writeAtomically: one copies in bulk, the other in small
 * reads that report progress.
 */
package com.talbeza.android.ebook.content.cache2

import okio.Okio
import okio.Source

import java.io.File
import java.io.IOException

class SafeFileWriter private constructor(
        val source: Source,
        val target: File,
        val tempFile: File
) {

    constructor(source: Source, target: File) : this(source, target, File(target.absolutePath + ".temp"))

    @Throws(IOException::class)
    fun write(): File {
        return writeAtomically(source, tempFile, target, SourceWriteAction())
    }

    @Throws(IOException::class)
    fun write(total: Long, onProgress: (Long, Long) -> Unit): File {
        return writeAtomically(source, tempFile, target, ProgressCopyAction(this, onProgress, total))
    }

    class SourceWriteAction : (Source, File) -> Unit {

        override fun invoke(source: Source, temp: File) {
            Okio.buffer(Okio.sink(temp)).use { sink ->
                sink.writeAll(source)
            }
        }
    }

    class ProgressCopyAction(
            private val writer: SafeFileWriter,
            private val onProgress: (Long, Long) -> Unit,
            private val total: Long
    ) : (Source, File) -> Unit {

        override fun invoke(source: Source, temp: File) {
            // Writes to the writer's own temp file rather than the temp argument; when called from
            // write, these are the same file.
            Okio.buffer(Okio.sink(writer.tempFile)).use { sink ->
                var writeBytes = 0L
                var read = 0L
                var nextProgress = 10000

                // With 2048-byte reads, the first report comes at 10240 bytes and the next one at
                // 61440, the first multiple past 60000.
                while (read != -1L) {
                    read = source.read(sink.buffer(), 2048L)
                    writeBytes += read

                    // Report after the first 10000 bytes, then every further 50000 bytes
                    if (writeBytes > nextProgress) {
                        nextProgress += 50000
                        onProgress(writeBytes, total)
                    }
                }

                // The final report always states total as both values, whatever was actually
                // copied.
                onProgress(total, total)
            }
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun writeAtomically(source: Source, temp: File, target: File, block: (Source, File) -> Unit): File {
            // Clears any stale temp file and creates the parent folders for both files. The
            // finally block removes the temp after a failure.
            try {
                if (temp.exists()) {
                    temp.delete()
                }
                temp.parentFile.mkdirs()

                block(source, temp)

                target.parentFile.mkdirs()
                if (!temp.renameTo(target)) {
                    throw IOException("Cannot rename into ${target.absolutePath}")
                }

                return target
            } finally {
                if (temp.exists()) {
                    temp.delete()
                }
            }
        }
    }
}
