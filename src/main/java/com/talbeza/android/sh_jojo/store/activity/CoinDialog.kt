/*
 * Dialog that shows a coin message and closes through its close button, telling the listener
 * first.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.content.Context
import android.view.View
import android.widget.TextView
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.view.BaseDialog

class CoinDialog(
        context: Context,
        private var listener: CoinDialogListener?
) : BaseDialog(context, R.layout.dialog_coin), View.OnClickListener {

    private var coinText: TextView? = null
    /**
     * show copies this into the text view after super.show(), so set it before calling show; later
     * changes appear only on the next show.
     */
    var message: String? = null

    override fun bindViews(view: View) {
        // テキストの設定
        coinText = view.findViewById<View>(R.id.tv_coint) as TextView

        // 閉じるボタンの設定
        val btnClose = view.findViewById<View>(R.id.btn_close)
        btnClose.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // The listener is notified before the dialog is dismissed.
                listener?.onClose()
                dismiss()
            }
        }
    }

    override fun show() {
        super.show()
        coinText?.text = message
    }

    interface CoinDialogListener {
        fun onClose()
    }
}
