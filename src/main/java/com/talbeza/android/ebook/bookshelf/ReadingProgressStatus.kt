package com.talbeza.android.ebook.bookshelf

/**
 * 読書の進み具合。rawValue は API の reading_progress_status の値
 */
enum class ReadingProgressStatus(val rawValue: Int) {
    UNREAD(0),
    READING(1),
    FINISHED(2)
}
