/*
 * Creates the tutorial dialog, attaches the caller's dismiss listener, applies the DialogSns
 * style, and shows it under the "tutorial" tag through showDialogSafely.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.support.v4.app.DialogFragment
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.showDialogSafely

fun showTutorial(activity: StoreWebViewActivity, listener: TutorialFragment.DismissListener) {
    val tutorialFragment = TutorialFragment()
    tutorialFragment.dismissListener = listener
    tutorialFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSns)
    activity.showDialogSafely(tutorialFragment, "tutorial")
}
