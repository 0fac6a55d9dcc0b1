/*
 * Supplies the current time through an interface so callers such as CommonConfig can be given a
 * source; the system version returns a new Date on each call.
 */
package com.talbeza.android.ebook.common

import java.util.Date

interface DateProvider {
    fun now(): Date

    companion object DateProviderCompanion {
        class SystemDateProvider : DateProvider {
            override fun now() = Date()
        }
    }
}
