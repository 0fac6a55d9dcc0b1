/*
 * Declares a reader contract: checking whether it is open, and closing it.
 */
package com.talbeza.android.sh_jojo.epub

interface ReaderControl {
    fun isOpen(): Boolean
    fun close()
}
