/*
 * A contract for a one-way flag that can be marked passed and then queried.
 */
package com.talbeza.android.sh_jojo.store.flags

interface PassedFlagStore {
    fun setPassed()
    fun isPassed(): Boolean
}
