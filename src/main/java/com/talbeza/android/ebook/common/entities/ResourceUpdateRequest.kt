/*
 * Plain copy of a stored ContentResource's uuid, id and private type.
 */
package com.talbeza.android.ebook.common.entities

data class ResourceUpdateRequest(val uuid: String, val id: Long, private val type: String)
