/*
 * Binds a progress bar and a caption view from the base dialog's content, then lets callers reset
 * the bar and change the caption. bindView must run before resetProgress, because progressBar is
 * lateinit and reading it earlier throws.
 */
package com.talbeza.android.sh_jojo.common

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.talbeza.android.sh_jojo.R

class BarProgressDialogFragment : ProgressDialogFragment() {
    companion object {
        private const val TAG = "tag_bar_progress_dialog"
    }

    /**
     * @var progressBar
     * dialogのprogressBarのView
     */
    lateinit var progressBar: ProgressBar

    /**
     * @var captionView
     * dialogのcaptionの表示View
     */
    private var captionView: TextView? = null

    /**
     * The bar's max is 100, so progress reads as a percentage: a value of 40 fills 40 % of the
     * bar.
     */
    private val maxProgress = 100

    override fun bindView(view: View): View {
        val content = super.bindView(view)

        val progressBar = content.findViewById<ProgressBar>(R.id.BarProgressDialog_progress)
        progressBar.max = maxProgress
        this.progressBar = progressBar
        this.captionView = content.findViewById<View>(R.id.BarProgressDialog_caption) as TextView

        return content
    }

    /**
     * Sets the bar back to 0 %.
     */
    fun resetProgress() {
        progressBar.progress = 0
    }

    /**
     * Dialogのキャプションを設定
     * @param caption 設定するキャプション
     */
    fun setCaption(caption: String) {
        // captionView stays null until bindView runs, so a caption set before then is dropped
        // without an error.
        captionView?.text = caption
    }
}
