package com.talbeza.android.sh_jojo.store.flags

/**
 * A contract for a tutorial flag that can be marked passed and queried.
 */
interface TutorialFlagStore {
    fun setPassed()
    fun isPassed(): Boolean
}
