/*
 * Converts ReadingProgressStatus to and from its integer raw value. A JSON null is handled by the
 * nullSafe wrapper it is registered with. An integer that matches no status makes first throw,
 * which fails the parse of the whole response.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ReadingProgressStatusAdapter : JsonAdapter<ReadingProgressStatus>() {
    override fun fromJson(jsonReader: JsonReader): ReadingProgressStatus {
        val rawValue = jsonReader.nextInt()
        return ReadingProgressStatus.values()
            .first { it.rawValue == rawValue }
    }

    override fun toJson(jsonWriter: JsonWriter, value: ReadingProgressStatus?) {
        jsonWriter.value(value!!.rawValue)
    }
}
