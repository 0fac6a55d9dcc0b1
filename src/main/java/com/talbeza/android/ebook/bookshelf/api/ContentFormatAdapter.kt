/*
 * Reads ContentFormat from its integer raw value and writes the raw value back. Both a JSON null
 * and a number that matches no format read as ContentFormat.defaultFormat, so parsing never fails
 * on an unknown format code.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.common.ContentFormat
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ContentFormatAdapter : JsonAdapter<ContentFormat>() {
    override fun fromJson(jsonReader: JsonReader): ContentFormat {
        return if (jsonReader.peek() != JsonReader.Token.NULL) {
            val rawValue = jsonReader.nextInt()
            ContentFormat.values().find { it.rawValue == rawValue } ?: ContentFormat.defaultFormat
        } else {
            // The null token must be consumed, or the reader would not advance past it.
            jsonReader.nextNull<Unit>()
            ContentFormat.defaultFormat
        }
    }

    override fun toJson(jsonWriter: JsonWriter, value: ContentFormat?) {
        jsonWriter.value(value!!.rawValue)
    }
}
