package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment

/**
 * A progress spinner with a message and no button.
 */
class SpinnerProgressDialogFragment : ProgressDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(context: Context, args: Bundle, message: String): DialogFragment {
            val fragment = SpinnerProgressDialogFragment()
            buildDialogArgs(context, args, null, message, com.talbeza.android.sh_jojo.R.layout.dialog_progress_centering)
            args.putString(ARG_POSITIVE_LABEL, null)
            args.putString(ARG_NEGATIVE_LABEL, null)
            // like every progress dialog, not cancelable unless the caller says so
            if (!args.containsKey(ARG_CANCELABLE)) {
                args.putBoolean(ARG_CANCELABLE, false)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
