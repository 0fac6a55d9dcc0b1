/*
 * Converts ContentType to and from the integer in JSON by matching on rawValue; the provider wraps
 * it with nullSafe.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ContentTypeAdapter : JsonAdapter<ContentType>() {

    override fun fromJson(reader: JsonReader): ContentType? {
        // An unknown code fails the whole parse, and the error message carries the JSON path of
        // the bad value.
        val code = reader.nextInt()
        // An unknown code throws JsonDataException rather than yielding null.
        return ContentType.values().firstOrNull { it.rawValue == code }
            ?: throw JsonDataException("Unknown content type $code at ${reader.path}")
    }

    override fun toJson(writer: JsonWriter, value: ContentType?) {
        writer.value(value!!.rawValue)
    }
}
