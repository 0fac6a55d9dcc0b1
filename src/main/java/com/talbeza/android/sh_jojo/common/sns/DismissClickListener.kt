/*
 * A shared, stateless button listener that only dismisses the dialog, whichever button was
 * pressed.
 */
package com.talbeza.android.sh_jojo.common.sns

import android.content.DialogInterface

/**
 * ダイアログが表示された時のボタンを押下時に呼ばれるリスナ。
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
