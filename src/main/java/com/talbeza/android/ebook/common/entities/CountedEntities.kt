/*
 * Pairs a list of entities with a separate total count.
 */
package com.talbeza.android.ebook.common.entities

data class CountedEntities<out T>(val entities: List<T>, val totalCount: Int)
