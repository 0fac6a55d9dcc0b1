/*
 * Converts ContentFileFormat to and from its JSON string by comparing against each value's
 * contentFileFormatString.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ContentFileFormatAdapter : JsonAdapter<ContentFileFormat>() {

    override fun fromJson(reader: JsonReader): ContentFileFormat? {
        // A string that matches no value yields null instead of an error, unlike the content type
        // adapter.
        val format = reader.nextString()
        return ContentFileFormat.values().find { it.contentFileFormatString == format }
    }

    override fun toJson(writer: JsonWriter, value: ContentFileFormat?) {
        writer.value(value!!.contentFileFormatString)
    }
}
