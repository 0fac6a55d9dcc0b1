package com.talbeza.android.sh_jojo.common

import android.content.Context
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityValidator
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.sh_jojo.common.util.getRentalExpirationDate
import java.util.Date

/**
 * Checks a rental against its expiration date and the stored server and device times, now.
 */
class RentalContentExpirationValidator(private val context: Context) {

    /**
     * The record must be a rental (hasRentalExpiration). Times that cannot be read count as a
     * device time gap, so the content is never treated as available on an error.
     */
    fun validate(record: Content): ContentAvailabilityResult = validate(record.getRentalExpirationDate())

    /** The same check for a rental's expiration date alone. */
    fun validate(expirationDate: Date): ContentAvailabilityResult {
        return try {
            ContentAvailabilityValidator(CommonConfig.getPurchaseRepository(context), CommonConfig.dateProvider.now(),
                    expirationDate, DEVICE_TIME_GAP_THRESHOLD, OFFLINE_TIME_THRESHOLD).validate()
        } catch (e: BaseException) {
            ContentAvailabilityResult.INVALID_DEVICE_TIME_GAP
        }
    }

    companion object {
        /** Largest gap allowed between the last server time and the last time online: one day. */
        const val DEVICE_TIME_GAP_THRESHOLD = 24L * 60 * 60 * 1000
        /** Longest time allowed since the last time online: seven days. */
        const val OFFLINE_TIME_THRESHOLD = 7L * 24 * 60 * 60 * 1000
    }
}
