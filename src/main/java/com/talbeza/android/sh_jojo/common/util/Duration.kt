/*
 * Pairs a Calendar field constant with an amount. The one-argument form counts in hours.
 */
package com.talbeza.android.sh_jojo.common.util

import java.util.Calendar

data class Duration(val unit: Int, val value: Int) {
    constructor(value: Int) : this(Calendar.HOUR_OF_DAY, value)
}
