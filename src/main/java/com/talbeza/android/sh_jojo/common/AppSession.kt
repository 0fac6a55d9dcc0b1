/*
 * A single shared AppSession is created lazily by a synchronized getter, and its active flag can
 * be switched on or off only through methods that lock on that instance.
 */
package com.talbeza.android.sh_jojo.common

/**
  * アプリ内共有のセッション情報を表すクラス
  */
class AppSession private constructor() {

    var active = true
        private set

    fun activate() {
        synchronized(this) {
            active = true
        }
    }

    fun deactivate() {
        synchronized(this) {
            active = false
        }
    }

    companion object SessionCompanion {
        private var sharedInstance: AppSession? = null

        val instance: AppSession
            /**
             * The getter locks the companion object, so concurrent first calls create only one
             * AppSession.
             */
            @Synchronized get() {
                if (sharedInstance == null) {
                    sharedInstance = AppSession()
                }
                return sharedInstance!!
            }

        fun activate() {
            instance.activate()
        }
    }
}
