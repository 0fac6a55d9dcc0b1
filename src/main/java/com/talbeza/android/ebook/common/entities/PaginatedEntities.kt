/*
 * Holds a list of entities, a private total count, and an optional next head id.
 */
package com.talbeza.android.ebook.common.entities

data class PaginatedEntities<out T>(
        val entities: List<T>,
        private val totalCount: Int,
        val nextHeadId: Long?
)
