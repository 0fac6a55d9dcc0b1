/*
 * Contract for listing, adding and removing content resources. Reads block, while add and remove
 * report their outcome through a jdeferred promise.
 */
package com.talbeza.android.ebook.common.sync

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.entities.ResourceUpdateRequest
import org.jdeferred.Promise

interface ResourceUpdater {

    /**
     * Implementations report storage failures as BaseException, as RealmResourceUpdater does with
     * StorageException.
     */
    @Throws(BaseException::class)
    fun getUpdateRequests(): List<ResourceUpdateRequest>
    fun removeResource(uuid: String): Promise<Boolean, BaseException, Unit>
    fun addResource(uuid: String, id: Long): Promise<Boolean, BaseException, Unit>
}
