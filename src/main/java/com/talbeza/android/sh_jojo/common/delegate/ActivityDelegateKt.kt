/*
 * Lets a delegate look up views through the activity it serves.
 */
package com.talbeza.android.sh_jojo.common.delegate

import android.view.View

fun ActivityDelegate.findViewById(id: Int): View? {
    return activity.findViewById(id)
}
