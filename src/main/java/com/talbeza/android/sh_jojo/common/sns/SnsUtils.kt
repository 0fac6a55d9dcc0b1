/*
 * Builds and shows a share dialog with Facebook, Twitter and LINE choices, and sends the shared
 * text and link to the chosen service. showShareDialog pulls the text and url out of a link's
 * query string. Each choice then calls shareVia and closes the dialog. shareVia prefers an
 * installed app that handles a plain-text send intent. Without one, it opens a web share page, or
 * for LINE it asks whether to visit the store.
 */
package com.talbeza.android.sh_jojo.common.sns

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.LinearLayout
import com.talbeza.android.sh_jojo.R

object SnsUtils {
    //URL
    private val twitterShareUrl = "https://twitter.com/intent/tweet?text="
    private val facebookShareUrl = "https://www.facebook.com/sharer/sharer.php?t="
    private val lineShareUrl = "http://line.me/R/msg/text/?"
    /**
     * LineShareClickListener appends a package name to this prefix to form a store page address.
     */
    val marketDetailsUrl = "market://details?id="
    val playStoreDetailsUrl = "https://play.google.com/store/apps/details?id="

    /**
     * アプリ毎のパッケージ名を表す列挙定数.
     */
    enum class PackageName(val rawValue: String) {
        FACEBOOK("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        LINE("jp.naver.line.android");
    }

    /**
     * シェアダイアログを表示する.
     */
    fun showShareDialog(context: Context, link: String) {
        val uri = Uri.parse(link)
        // Both parameter names come from string resources. Each value is empty when absent from the
        // link.
        val text = uri.getQueryParameter(context.getString(R.string.text_parameter)) ?: ""
        val url = uri.getQueryParameter(context.getString(R.string.url_parameter)) ?: ""

        // ダイアログ生成とレイアウト
        val dialog = Dialog(context, R.style.DialogSns)
        dialog.setContentView(R.layout.dialog_sns)

        // Facebook, Twitter, LINEのレイアウトを取得
        val facebookLayout = dialog.findViewById(R.id.ll_facebook) as LinearLayout
        val tweetLayout = dialog.findViewById(R.id.ll_twitter) as LinearLayout
        val lineLayout = dialog.findViewById(R.id.ll_line) as LinearLayout
        facebookLayout.setOnClickListener {
            shareVia(context, url, text, PackageName.FACEBOOK)
            dialog.dismiss()
        }
        tweetLayout.setOnClickListener {
            shareVia(context, url, text, PackageName.TWITTER)
            dialog.dismiss()
        }
        lineLayout.setOnClickListener {
            shareVia(context, url, text, PackageName.LINE)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Facebook, Twitter, またはLINEに情報をシェア.
     * @param url シェアするURL
     * @param text シェアするテキスト。
     */
    fun shareVia(context: Context, url: String?, text: String?, name: PackageName) {
        // Facebook, Twitter, LINEのいずれかがインストールされた端末の場合。
        var intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Text and url go into one extra, split by a newline, and a null text or url becomes the
        // word null here.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url)
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the default category, as
        // startActivity requires.
        val activities = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        var activityFound = false
        for (info in activities) {
            // The first activity whose package starts with the chosen app's package wins, and the
            // intent is pinned to it explicitly.
            if (info.activityInfo.packageName.startsWith(name.rawValue)) {
                intent.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name)
                activityFound = true
                break
            }
        }

        // Facebook, Twitter, LINEのいずれかがインストールされていない端末の場合。
        if (!activityFound) {
            val SnsUrl: String
            // The when matches on the raw package string, so the else branch is not reached with
            // the three current constants.
            when (name.rawValue) {
                // Both the text and the url are URL-encoded. For example, text "a b"
                // gives t=a%20b&u=<encoded url>.
                SnsUtils.PackageName.FACEBOOK.rawValue -> SnsUrl = facebookShareUrl + Uri.encode(text) + "&u=" + Uri.encode(url)
                // Text and url are joined by an encoded newline, the same layout as the app path.
                SnsUtils.PackageName.TWITTER.rawValue -> SnsUrl = twitterShareUrl + Uri.encode(text) + "%0A" + Uri.encode(url)
                SnsUtils.PackageName.LINE.rawValue -> {
                    AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage(context.getString(R.string.alert_title))
                            .setPositiveButton(context.getString(R.string.alert_ok), LineShareClickListener(context))
                            .setNegativeButton(context.getString(R.string.alert_cancel), DismissClickListener)
                            .show()
                    // Returning here skips startActivity, and the alert's buttons take over from
                    // this point.
                    return
                }
                else -> SnsUrl = ""
            }
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(SnsUrl))
        }
        context.startActivity(intent)
    }
}
