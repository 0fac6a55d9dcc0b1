package com.talbeza.android.ebook.common

/**
 * Outcome of a call that either gives a value or fails with an error code or object.
 */
sealed class Result<out E, out V> {
    data class Success<out V>(val value: V) : Result<Nothing, V>()
    data class Failure<out E>(val error: E) : Result<E, Nothing>()
}
