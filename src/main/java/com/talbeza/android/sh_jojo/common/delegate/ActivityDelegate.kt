/*
 * Declares the lifecycle hooks an activity passes on to a helper object, and the activity that
 * helper serves.
 */
package com.talbeza.android.sh_jojo.common.delegate

import android.os.Bundle
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity

interface ActivityDelegate {
    val activity: GenericPublusApplicationActivity

    fun onCreate(savedInstanceState: Bundle?)
    fun onRestoreState(savedInstanceState: Bundle?)
    fun onDestroy()
}
