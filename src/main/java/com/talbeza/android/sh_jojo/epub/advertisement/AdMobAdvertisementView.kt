/*
 * A LinearLayout that holds one NativeExpressAdView in its adView property, which must be assigned
 * before it is read. Its two nested listener classes only write to the log: one reports on load
 * whether the ad carries video, and the other reports when video playback ends. Both log under
 * this class's tag from the companion object.
 */
package com.talbeza.android.sh_jojo.epub.advertisement

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController

//ViewFactoryから生成される、ネイティブ広告・動画広告のViewを表すクラス
class AdMobAdvertisementView : LinearLayout {

/////////////
    //constructor
    /////////////
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The shorter constructors pass null attributes and a zero default style down to this one.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

/////////////
    // AdListener
    /////////////
    class AdLoadListener (private val view: NativeExpressAdView) : AdListener(){
        override fun onAdLoaded() {
            if(view.videoController.hasVideoContent()){
                Log.i(AdMobAdvertisementView.TAG, "Received an ad that contains a video asset.")
            } else {
                Log.i(AdMobAdvertisementView.TAG, "Received an ad that does not contain a video asset.")
            }
        }
    }

    ////////////////////////////////////////
    // VideoLifecycle for Monitoring the Video's Playback
    ///////////////////////////////////////
    class VideoLifecycleListener : VideoController.VideoLifecycleCallbacks(){
        /**
         * Only the end of playback is overridden; the other lifecycle events keep the superclass
         * behavior.
         */
        override fun onVideoEnd() {
            Log.i(AdMobAdvertisementView.TAG, "Video playback is finished.")
            super.onVideoEnd()
        }
    }

/////////////
    //properties
    /////////////
    //広告view本体
    lateinit var adView: NativeExpressAdView

/////////
    // companion
    /////////
    companion object {
        private val TAG = AdMobAdvertisementView::class.java.simpleName
    }
}
