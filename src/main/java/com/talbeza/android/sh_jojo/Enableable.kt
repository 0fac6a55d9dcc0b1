/*
 * Contract for objects whose enabled state can be set and queried.
 */
package com.talbeza.android.sh_jojo

interface Enableable {
    fun setEnabled(enabled: Boolean)
    fun isEnabled(): Boolean
}
