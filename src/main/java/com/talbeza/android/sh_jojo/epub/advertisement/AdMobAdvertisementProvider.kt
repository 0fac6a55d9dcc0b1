package com.talbeza.android.sh_jojo.epub.advertisement

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.nfbookreader.ViewFactory
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoOptions

///< NfBookReaderのViewFactoryを実装し、GoogleAdmobの広告Viewを提供するクラスです
class AdMobAdvertisementProvider(val activity: Activity, private val dataSource: Content) : ViewFactory {

////////////////
    // private Property
    //////////////
    // タイマーを制御するためのダミーのWebViewインスタンスです
    val dummyWebViewToControlTimer : WebView by lazy {
        // Created lazily on the first createView. WebView timers are process-wide, so resuming
        // them through this instance affects every WebView in the app.
        WebView(activity)
    }

    // 広告IDに対する広告ユニットIDを返すMapです
    private val advertisementIdToAdUnitId : HashMap<String, String> by lazy {
        // Maps each advertisement id to its ad unit id. If an id repeats, the later entry wins. A
        // missing deployment or list gives an empty map; an entry
        // without both ids is left out.
        dataSource.advertisementDeployment?.advertisements?.fold(HashMap<String, String>(), { acc, ad ->
            val id = ad.id
            val adId = ad.adID
            if (id != null && adId != null) {
                acc[id] = adId
            }
            acc
        }) ?:HashMap<String, String>()
    }

    // 生成した広告Viewを保持するキャッシュです
    val adViewCache = HashMap<Triple<String, Int, Int>, AdMobAdvertisementView>()

//////////
    // companion
    ///////////
    companion object {
        private val TAG = AdMobAdvertisementProvider::class.java.simpleName
        // Every ad is requested at 280x132 dp, whatever width and height createView receives.
        private var adWidth = 280
        private var adHeight = 132
    }

/////////////
    //public method
    ////////////
    override fun createView(id: String, width: Int, height: Int): View {
        //ダミーのWebViewでタイマーを再開する
        dummyWebViewToControlTimer.resumeTimers()
        //GoogleMobile広告依頼の申請に必要な広告IDをKeyにし、広告ユニットID、広告サイズを指定して広告を生成する

        //debug用のログ追記
        Log.i(TAG, "getAdvertisementView(ID=" + id + ", width=" + width + ", height=" + height + ")")

        // Width and height are part of the key, so one id at two sizes is cached twice. A new view
        // is built on every call and replaces any cached entry.
        val key = Triple(id, width, height)
        val value : AdMobAdvertisementView
        // An id with no mapping still gets a view, with this placeholder text as its unit id.
        val adUnitId = advertisementIdToAdUnitId[id] ?: "adUnitId not found"
        value = AdMobAdvertisementView(activity)
        Log.i(TAG,"init AdView with adUnitId: $adUnitId, size: ${adWidth}x${adHeight}")

        // The listener and video settings are set before loadAd, so the request carries them.
        value.adView = NativeExpressAdView(value.context).also {
            it.adUnitId = adUnitId
            //広告の表示サイズを設定
            Log.i(TAG, "AdSize(${adWidth}dp x ${adHeight}dp)")
            it.adSize = AdSize(adWidth, adHeight)
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            //広告viewにリスナーを登録する
            it.adListener = AdMobAdvertisementView.AdLoadListener(it)

            //動画広告はミュート状態で再生を開始する
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            it.videoOptions = videoOptions

            // VideoController will allow direct access to the state of an ad's video asset.
            val mVideoController = it.videoController
            // Create a VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            mVideoController.videoLifecycleCallbacks = AdMobAdvertisementView.VideoLifecycleListener()

            //ここで申請をする
            val adRequest = AdRequest.Builder().build()

            //非同期で広告を読み込む
            it.loadAd(adRequest)
        }
        //gravityで中央に表示
        value.gravity = Gravity.CENTER
        //viewGroupにviewを付加
        value.addView(value.adView)
        //再描画を要求する
        value.adView.invalidate()
        //背景を透明にしておく
        value.setBackgroundColor(Color.TRANSPARENT)
        //作った広告をMapに格納する
        adViewCache[key] = value
        // The returned view is also held in adViewCache, which nothing here ever clears.
        return value
    }
}
