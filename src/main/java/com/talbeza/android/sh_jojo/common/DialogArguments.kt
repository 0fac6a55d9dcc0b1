package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.os.Bundle
import com.talbeza.android.sh_jojo.R

/**
  * Helper for building arguments of dialogs.
  */
object DialogArguments {

    /**
      * build dialog argument from information given.
      * @param context any context.
      * @param args Bundle which may be containing some of all dialog supported arguments.
      *   If is null, new Bundle would be created.
      * @param title string title of dialog.
      * @param message string message of dialog.
      * @param requestCode integer uniquely identifies the request to confirmation dialog.
      * @return an arguments Bundle.
      */
    fun buildDialogArgs(context: Context, args: Bundle?, title: String?, message: String?, requestCode: Int?): Bundle {
        // The caller's bundle is filled in and returned as is, so keys it already holds are kept.
        val dialogArgs = if (args != null) {
            args
        } else {
            Bundle()
        }

        // A null title, message or request code leaves any value already in args unchanged.
        if (title != null) {
            dialogArgs.putString(BaseDialogFragment.ARG_TITLE, title)
        }
        if (message != null) {
            dialogArgs.putString(BaseDialogFragment.ARG_MESSAGE, message)
        }
        if (requestCode != null) {
            dialogArgs.putInt(BaseDialogFragment.ARG_REQUEST_CODE, requestCode)
        }
        // Button labels fall back to the resource strings only when absent, so labels the caller
        // supplied always win.
        if (!dialogArgs.containsKey(BaseDialogFragment.ARG_POSITIVE_LABEL)) {
            val label = context.resources.getString(R.string.Dialog_Button_Label_Positive)
            dialogArgs.putString(BaseDialogFragment.ARG_POSITIVE_LABEL, label)
        }
        if (!dialogArgs.containsKey(BaseDialogFragment.ARG_NEGATIVE_LABEL)) {
            val label = context.resources.getString(R.string.Dialog_Button_Label_Negative)
            dialogArgs.putString(BaseDialogFragment.ARG_NEGATIVE_LABEL, label)
        }

        return dialogArgs
    }
}
