/*
 * A full-screen, untitled, transparent and unanimated splash dialog that removes itself after a
 * delay. onStart posts a main-thread timer that dismisses the dialog and removes this fragment.
 * onStop then notifies and clears the DismissCallback. Callers must set an arguments bundle; the
 * delay key inside it is optional.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.talbeza.android.sh_jojo.R

/** スプラッシュ表示用Fragment. */
class SplashScreenFragment: DialogFragment() {
    var dismissCallback: DismissCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val splashDialog = Dialog(activity, R.style.SplashDialogTheme).apply {
            // A window feature must be requested before content is set, which is why this is done
            // while the dialog is being built.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT)
            window.setWindowAnimations(R.style.DialogNoAnimation)
        }
        return splashDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full-screen width and height are written again into the window attributes once the
        // activity exists.
        val layoutParams = dialog.window.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        dialog.window.attributes = layoutParams
    }

    override fun onStart() {
        super.onStart()
        // Without the DELAY_MILLIS key, the delay falls back to the splash_time_millisec integer
        // resource; with no arguments bundle at all, this throws.
        val delayMillis = arguments!!.getLong(Args.DELAY_MILLIS.name,
                resources.getInteger(R.integer.splash_time_millisec).toLong())
        Handler(Looper.getMainLooper()).postDelayed({
            // The dialog may already be gone or hidden when the timer fires, so only a showing
            // dialog is dismissed and passed to onDismiss.
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    onDismiss(it)
                }
            }
            activity?.supportFragmentManager?.let {
                // commitAllowingStateLoss avoids an exception if the activity state was already
                // saved, and executePendingTransactions applies the removal at once.
                it.beginTransaction().apply {
                    remove(this@SplashScreenFragment)
                }.commitAllowingStateLoss()
                it.executePendingTransactions()
            }
        }, delayMillis)
    }

    override fun onStop() {
        super.onStop()
        // This runs on any stop, not only after the timed removal, and clearing the field means
        // the callback fires at most once.
        dismissCallback?.onSplashDismissed()
        dismissCallback = null
    }

    /** Argument's key. */
    internal enum class Args {
        /**
         * The entry name is used as the bundle key.
         */
        DELAY_MILLIS
    }


    interface DismissCallback {
        fun onSplashDismissed()
    }

    companion object
}
