/*
 * Tells a missing key apart from a stored zero, which getLong alone cannot do.
 */
package com.talbeza.android.sh_jojo.common.util

import android.os.Bundle

fun Bundle.getOptionalLong(key: String): Long? {
    return if (containsKey(key)) getLong(key) else null
}
