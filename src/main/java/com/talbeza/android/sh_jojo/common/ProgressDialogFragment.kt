/*
 * Progress dialog fragment whose dismissal rules come from its argument bundle. newInstance fills
 * the bundle through buildDialogArgs with the centering progress layout and clears the
 * negative-button text. configureDialog then reads the two Args flags, each defaulting to
 * ARG_CANCELABLE, to decide whether a touch outside or the back key dismisses the dialog. Both
 * configure hooks are final, so subclasses cannot change this setup.
 */
package com.talbeza.android.sh_jojo.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import com.talbeza.android.sh_jojo.R

/**
 * ProgressCenteringDialogFragmentとして使用
 */

open class ProgressDialogFragment : BaseDialogFragment() {

    enum class Args {
        IS_KEYCODE_BACK_ACTIVE,
        IS_CANCELABLE_ON_TOUCH_OUTSIDE
    }

    final override fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder {
        return builder
    }

    final override fun configureDialog(dialog: Dialog, args: Bundle): Dialog {

        // For example, with ARG_CANCELABLE true and only IS_KEYCODE_BACK_ACTIVE set to false, a
        // touch outside cancels the dialog but the back key does not.
        val defaultActive = args.getBoolean(ARG_CANCELABLE, false)
        val isCanceledOnTouchOutside = args.getBoolean(Args.IS_CANCELABLE_ON_TOUCH_OUTSIDE.name, defaultActive)
        val isBackKeyActive = args.getBoolean(Args.IS_KEYCODE_BACK_ACTIVE.name, defaultActive)

        // DialogFragment copies its own flag onto the dialog in onActivityCreated, after this
        // call, so the flag is set on the fragment.
        setCancelable(isBackKeyActive)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        if (!isBackKeyActive) {
            // While back is inactive, search and menu are consumed as well. Returning true means
            // the dialog takes no action on these keys.
            dialog.setOnKeyListener { _, keyCode, _ ->
                when (keyCode) {
                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK -> true
                    else -> false
                }
            }
        }
        else {
            dialog.setOnKeyListener(null)
        }
        // With neither a title nor a message, only the progress view shows, so the window
        // background is made transparent.
        if (!args.containsKey(ARG_TITLE) && !args.containsKey(ARG_MESSAGE)) {
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return dialog
    }

    companion object {
        /**
         * onRestored removes the logout progress by this tag, so it must match the tag the dialog
         * is shown with.
         */
        private var progressTag = "tag_progress_centering_dialog"

        @JvmStatic
        fun getProgressTag(): String {
            return progressTag
        }

        fun newInstance(context: Context,
                        args: Bundle,
                        title: String?,
                        message: String?): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()
            buildDialogArgs(context, args, title, message, R.layout.dialog_progress_centering)
            // Set after buildDialogArgs, so any negative text already in the bundle is overwritten
            // with null.
            args.putString(ARG_NEGATIVE_TEXT, null)
            fragment.arguments = args
            return fragment
        }
    }
}
