/*
 * Treats content as a rental exactly when it has an expiration date. The getter asserts this
 * before unwrapping the date.
 */
package com.talbeza.android.sh_jojo.common.util

import com.talbeza.android.ebook.bookshelf.model.Content
import java.util.Date

fun Content.hasRentalExpiration() = expirationDate != null

fun Content.getRentalExpirationDate(): Date {
    assert(hasRentalExpiration()) { "Content.rentalExpirationDate defined only isRental Content" }
    return expirationDate!!
}
