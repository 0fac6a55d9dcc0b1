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
            fragment.arguments = args
            return fragment
        }
    }
}
