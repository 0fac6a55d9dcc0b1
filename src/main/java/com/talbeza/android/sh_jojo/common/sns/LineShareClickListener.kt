/*
 * A dialog button listener that opens the LINE app's store page and then dismisses the dialog.
 */
package com.talbeza.android.sh_jojo.common.sns

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * LINEのシェアボタンを押下しLINEがインストールされていない時に表示されるダイアログ用のリスナ。
 */
internal class LineShareClickListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            val uri = Uri.parse(SnsUtils.marketDetailsUrl + SnsUtils.PackageName.LINE.rawValue)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            val uri = Uri.parse(SnsUtils.playStoreDetailsUrl + SnsUtils.PackageName.LINE.rawValue)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        dialog.dismiss()
    }

}
