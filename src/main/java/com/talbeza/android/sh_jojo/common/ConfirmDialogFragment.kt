/*
 * Builds a confirmation dialog whose options all travel in its arguments bundle, and keeps it open
 * when the user touches outside it. newInstance merges optional labels, title and message into the
 * caller's bundle, which becomes the fragment's arguments.
 */
package com.talbeza.android.sh_jojo.common

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils

class ConfirmDialogFragment : BaseDialogFragment() {

    override fun configureDialog(dialog: Dialog, arguments: Bundle?): Dialog {
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun configureBuilder(builder: android.support.v7.app.AlertDialog.Builder,
            arguments: Bundle?): android.support.v7.app.AlertDialog.Builder {
        // do nothing
        return builder
    }

    companion object {
        /**
         * 確認ダイアログのインスタンス化メソッド
         * デフォルトのラベル以外で利用したい場合 bundle に前もって設定しておく
         *
         * @param context
         * @param arguments ダイアログに設定するオプション（キャンセルの可否，ボタンラベル等）
         * @param title ダイアログのタイトル
         * @param message ダイアログメッセージ
         * @param positiveLabel OKボタンのラベル（オプション）
         * @param negativeLabel Cancelボタンのラベル（オプション）
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(context: Context,
                       arguments: Bundle?,
                       title: String?,
                       message: String?,
                       positiveLabel: String? = null,
                       negativeLabel: String? = null)
                : ConfirmDialogFragment {
            val newInstance = ConfirmDialogFragment()
            // The caller's bundle is used as it is, not copied, so it is changed here and ends up
            // as the fragment's arguments.
            val bundle = arguments ?: Bundle()
            // Labels fill in only keys the bundle lacks. A key already present wins even with a
            // null value, which is how VersionUpAlertActivity's negative label stays unset. Empty
            // strings count the same as null.
            if (!TextUtils.isEmpty(positiveLabel) && !bundle.containsKey(KEY_POSITIVE_LABEL)) {
                bundle.putString(KEY_POSITIVE_LABEL, positiveLabel)
            }
            if (!TextUtils.isEmpty(negativeLabel) && !bundle.containsKey(KEY_NEGATIVE_LABEL)) {
                bundle.putString(KEY_NEGATIVE_LABEL, negativeLabel)
            }
            DialogArguments.buildDialogArgs(context, bundle, null, null, null)

            // Title and message are written after buildDialogArgs and without a containsKey check,
            // so a non-empty value overwrites whatever the bundle held.
            if (!TextUtils.isEmpty(title)) {
                bundle.putString(KEY_TITLE, title)
            }

            if (!TextUtils.isEmpty(message)) {
                bundle.putString(KEY_MESSAGE, message)
            }

            newInstance.arguments = bundle

            return newInstance
        }
    }
}
