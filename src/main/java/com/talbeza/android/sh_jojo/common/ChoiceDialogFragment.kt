/*
 * A dialog fragment that shows the strings passed under Args.CHOICES as a tappable list. A tap
 * dismisses the dialog and, if resultListener is set, passes it the fragment's tag, its arguments
 * and the zero-based index of the chosen item.
 */
package com.talbeza.android.sh_jojo.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog

class ChoiceDialogFragment : BaseDialogFragment() {
    enum class Args {
        CHOICES;
    }

    companion object {}

    override fun buildDialog(builder: AlertDialog.Builder, args: Bundle) : AlertDialog.Builder {
        val choices = args.getStringArrayList(Args.CHOICES.name).toTypedArray()
        builder.setItems(choices) { dialog, index ->
            dialog.dismiss()
            resultListener?.let {
                it.onDialogResult(tag, arguments, index)
            }
        }
        return builder
    }

    override fun onDialogCreated(dialog: Dialog, args: Bundle?) : Dialog = dialog
}
