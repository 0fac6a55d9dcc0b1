/*
 * Helpers that let an activity show and remove dialog fragments, hide the keyboard and open links.
 * showDialogSafely first calls removeFragment for the same tag, so at most one fragment per tag is
 * attached. If the fragment manager refuses, it tries once more on the main looper.
 * showProgressDialog builds on it and uses isShowing so that a second progress dialog is never
 * stacked on top.
 */
package com.talbeza.android.sh_jojo.common.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment

fun AppCompatActivity.showDialogSafely(dialogFragment: DialogFragment, tag: String) {
    try {
        removeFragment(tag)
        dialogFragment.show(supportFragmentManager, tag)
    } catch (e: IllegalStateException) {
        Handler(Looper.getMainLooper()).post {
            removeFragment(tag)
            val m = supportFragmentManager
            try {
                dialogFragment.show(m, tag)
            } catch (e: NullPointerException) {
                AppLogger.logError("$tag: cannot get SupportFragmentManager.")
                AppLogger.logError((this.javaClass.simpleName + e.message))
            } catch (e: IllegalStateException) {
                AppLogger.logError("$tag: cannot show a dialog when this activity is in background.")
                AppLogger.logError((this.javaClass.simpleName + e.message))
            }
        }
    }
}

/**
 * @return 表示されたらtrue、すでに起動しておりなにも行わなかった場合にはfalse。
 */
fun AppCompatActivity.showProgressDialog(bundle: Bundle,
                                              title: String?,
                                              message: String?): Boolean {
    if (!supportFragmentManager.isShowing(ProgressDialogFragment.getProgressTag())) {
        // Makes the progress dialog non-cancelable with no button, writing these settings into the
        // caller's own bundle.
        bundle.putBoolean(BaseDialogFragment.ARG_CANCELABLE, false)
        bundle.putString(BaseDialogFragment.ARG_BUTTON_TEXT, null)
        val dialog = ProgressDialogFragment.newInstance(this, bundle, title, message)
        showDialogSafely(dialog, ProgressDialogFragment.getProgressTag())
        return true
    }
    return false
}

/**
 * True while the dialog of the fragment under tag is showing.
 */
fun FragmentManager.isShowing(tag: String): Boolean =
        (findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true

fun AppCompatActivity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Falls back to a new View when nothing has focus, so the token lookup never runs on null.
    imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

/**
 * @return Fragmentが見つかり削除を実施した場合はtrue、見つからない場合はfalse。
 */
fun AppCompatActivity.removeFragment(tag: String): Boolean {
    val m = supportFragmentManager
    if (m == null) {
        AppLogger.logWarn("fragment manager not found.")
        return false
    }
    val d = m.findFragmentByTag(tag)
    if (d == null) {
        AppLogger.logDebug("  not found: ${tag}")
        return false
    }
    if (d is DialogFragment) {
        val dialog = d.dialog
        // A showing dialog is dismissed and the fragment's onDismiss is called before the fragment
        // is removed.
        if (dialog?.isShowing== true) {
            dialog.dismiss()
            d.onDismiss(dialog)
        }
    }
    val t = m.beginTransaction()
    t.remove(d)
    t.commit()
    // Runs the removal at once, so a show with the same tag right after it finds no leftover
    // fragment.
    supportFragmentManager.executePendingTransactions()
    return true
}

fun Activity.openExternalLink(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val pm = packageManager
    val candidate = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        ?: throw ActivityNotFoundException()
    // A match in the android package is the system chooser, so the intent is sent unchanged.
    // Otherwise the intent is pinned to the one app that was resolved.
    if (candidate.activityInfo.packageName == "android") {
        startActivity(intent)
    } else {
        intent.setPackage(candidate.activityInfo.packageName)
        startActivity(intent)
    }
}
