package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.showDialogSafely

fun showTutorial(activity: StoreWebViewActivity, listener: TutorialFragment.DismissListener) {
    val tutorialFragment = TutorialFragment()
    // Set before showing, so it is in place by the time the dialog can be dismissed.
    tutorialFragment.dismissListener = listener
    tutorialFragment.a(R.style.DialogSns)
    showDialogSafely(activity, tutorialFragment, "tutorial")
}
