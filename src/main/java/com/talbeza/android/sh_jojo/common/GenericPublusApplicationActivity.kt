/*
 * Base activity that ties each screen's lifecycle to background sync and to login state. onResume
 * starts content sync and registers three receivers, and onPause unregisters them. Two receivers
 * turn an AuthException from a sync into a forced logout through onRestored. The third starts a
 * content move when the save location is external and the media is unmounted. The login id
 * captured at creation, and kept through saved instance state, lets isLoginChanged spot a login
 * change, and the loginErrorHandled flag lets concurrent auth failures start only one logout until
 * the data clearing settles.
 */
package com.talbeza.android.sh_jojo.common

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import com.talbeza.android.sh_jojo.PublusApplication
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.common.task.MoveContentTask
import com.talbeza.android.sh_jojo.common.receiver.ExternalStorageDetachedReceiver
import com.talbeza.android.sh_jojo.common.service.ReadingStatusSyncBroadcastReceiver
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.getSaveLocationType
import com.talbeza.android.sh_jojo.common.util.isExternalStorageUnavailable
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.common.util.showProgressDialog
import org.jdeferred.Promise
import java.util.concurrent.atomic.AtomicBoolean

abstract class GenericPublusApplicationActivity : AppCompatActivity(), BaseDialogFragment.DialogResultListener, Labeled {
    /**
     * Login id this screen recorded at creation or restore, compared by isLoginChanged. It is
     * lateinit and assigned in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentLoginIndividuationId: String
    /**
     * Recreated on every onResume and unregistered in onPause.
     */
    protected var allContentSyncReceiver: AllContentSyncBroadcastReceiver? = null
    private var readingStatusReceiver: ReadingStatusSyncBroadcastReceiver? = null
    private var externalStorageReceiver: ExternalStorageDetachedReceiver? = null
    /**
     * Move task started by handleExternalStorageDetached. A new task starts only while this is
     * null or finished, and the task's completion callback sets it back to null.
     */
    private var saveLocationTask: MoveContentTask? = null
    /**
     * Set to true once a save-location move settles. Nothing in this class sets it back to false,
     * and subclasses can read it.
     */
    protected var failoverDone = false

    /**
     * onRestored()での強制ログアウト処理中にtrue。
     * エラーダイアログを何度も表示するのを避けるため
     */
    val loginErrorHandled = AtomicBoolean(false)

    /**
     * アプリケーションのActivityから遷移有り、アプリ(タスク)切り替えなしの遷移があった場合はtrue。
     */
    private val launchingOwnActivity = AtomicBoolean(false)

    /**
     * True when the stored login id differs from the recorded one, for example after onRestored
     * has called generateLoginStatusLocalId while this screen kept the older id.
     */
    val isLoginChanged: Boolean
        get() {
            return currentLoginIndividuationId != DeviceIdPrefs.getLoginStatusLocalId(this)
        }

    /**
     * The name is used as the tag of the forced-logout error dialog, and onDialogResult matches
     * it.
     */
    enum class FragmentTag {
        FORCE_LOGOUT
    }

    /**
     * Bundle key names used to carry the recorded login id across recreation.
     */
    protected enum class SavedInstanceStateKey {
        LOGIN_INDIVIDUATION_ID
    }

    /**
     * Adopts the currently stored login id, so isLoginChanged reads false until the stored id
     * changes again.
     */
    fun updateLoginIndividuationId() {
        this.currentLoginIndividuationId = DeviceIdPrefs.getLoginStatusLocalId(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Only when the resource flag allows both orientations does the screen follow the sensor;
        // otherwise requestedOrientation is left as it is.
        if (resources.getBoolean(R.bool.bookshelf_orientation_unspecific)) {
            // 縦横両対応。センサーにしたがう
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        // PendingDismissを初期化
        BaseDialogFragment.getPendingDismiss().set(false)

        super.onCreate(savedInstanceState)

        // Captured after super.onCreate. If the screen is being recreated, onRestoreInstanceState
        // runs later and replaces this with the saved id, so the screen keeps the id it had before
        // it was destroyed.
        currentLoginIndividuationId = DeviceIdPrefs.getLoginStatusLocalId(this)

    }

    override fun onResume() {
        super.onResume()
        // Sync is started on every resume. Stopping it is left to the static stopSync.
        startSync()

        // Both sync receivers share loginErrorHandled. getAndSet returns the previous value, so if
        // both report an AuthException, only the first to arrive calls onRestored, and later
        // failures are ignored until the flag is cleared.
        allContentSyncReceiver = AllContentSyncBroadcastReceiver.create(this, object : AllContentSyncBroadcastReceiver.SyncResultCallback {
            override fun onSyncResult(success: Boolean, error: Throwable?) {
                // 同期時にAuthExceptionが発生した場合は強制ログアウト
                if (!success && error is AuthException
                        && !loginErrorHandled.getAndSet(true)) {
                    onRestored(error)
                }
            }
        })

        readingStatusReceiver = ReadingStatusSyncBroadcastReceiver(this, object : ReadingStatusSyncBroadcastReceiver.ReadingStatusListener {
            override fun onResult(success: Boolean, error: Throwable?) {
                // 同期時にAuthExceptionが発生した場合は強制ログアウト
                if (!success && error is AuthException
                        && !loginErrorHandled.getAndSet(true)) {
                    onRestored(error)
                }
            }
        })

        // ExternalStorageDetachedReceiverの作成・登録
        val externalStorageListener = object : ExternalStorageDetachedReceiver.ExternalStorageDetachedListener {
            override fun onDetached() {
                // 外部ストレージ利用中の場合
                if (this@GenericPublusApplicationActivity.getSaveLocationType().isExternal) {
                    handleExternalStorageDetached()
                }
            }
        }
        // Media intents carry the mount point as a file URI, and a filter without a data scheme
        // matches only intents without data, so the file scheme is needed for
        // ACTION_MEDIA_UNMOUNTED to arrive.
        externalStorageReceiver = ExternalStorageDetachedReceiver(this, externalStorageListener).apply {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            filter.addDataScheme("file")
            registerReceiver(this, filter)
        }

        // すでに外部ストレージの取り外しが発生している場合
        if (isExternalStorageUnavailable()) {
            handleExternalStorageDetached()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters each receiver that onResume registered, so registration is held only while
        // the screen is resumed.
        allContentSyncReceiver?.unregister()
        readingStatusReceiver?.let { it.localBroadcastManager.unregisterReceiver(it) }
        externalStorageReceiver?.let { unregisterReceiver(it) }
        externalStorageReceiver = null
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            // Stores the recorded id so that onRestoreInstanceState can put it back after
            // recreation.
            outState.putString(SavedInstanceStateKey.LOGIN_INDIVIDUATION_ID.name, currentLoginIndividuationId)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        val localLoginIndividuationId = savedInstanceState?.getString(SavedInstanceStateKey.LOGIN_INDIVIDUATION_ID.name)

        // Only a non-null saved id replaces the one read in onCreate. A bundle without the key
        // keeps the currently stored id.
        if (localLoginIndividuationId != null) {
            this.currentLoginIndividuationId = localLoginIndividuationId
        }
    }

    override fun onBackPressed() {
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(label)
                .setCategory("ハードウェアボタン操作")
                .setAction("戻るボタン")
                .build())
        super.onBackPressed()
    }

    /**
     * ホームボタン押下や他アプリへの遷移などでActivityから離れる際に呼び出される
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // launchingOwnActivityフラグは {@link #startActivityForResult}にて設定
        if (!launchingOwnActivity.getAndSet(false)) {
            ReaderAnalytics.send(EventLog.Builder()
                    .setScreenName(label)
                    .setCategory("ハードウェアボタン操作")
                    .setAction("アプリ切り替え")
                    .build())
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        val targetPackageName = intent.component?.packageName

        // Intents without an explicit component give a null package and are treated as leaving the
        // app.
        if (targetPackageName != null && targetPackageName == packageName) {
            launchingOwnActivity.set(true)
        }
        super.startActivityForResult(intent, requestCode, options)
    }


    /**
     * 強制ログアウトのダイアログの結果を受けた場合、ログアウト中のプログレスを表示する
     * @param dialogTag ダイアログタグ
     * @param args      参考情報
     * @param which     押されたボタン
     */
    override fun onDialogResult(dialogTag: String?, args: Bundle?, which: Int) {
        // The progress is shown only while the forced logout is still running. Once the clearing
        // callback resets loginErrorHandled, the dialog result is ignored.
        if (dialogTag == FragmentTag.FORCE_LOGOUT.name
                && loginErrorHandled.get()) {

            val progressArgs = Bundle()
            val title = getString(R.string.alert_title_logging_out)
            val message = getString(R.string.error_progress_message_force_logout)
            showProgressDialog(progressArgs, title, message)
        }
    }

    override fun onDialogClosed(dialogTag: String?, args: Bundle?) {
        // Do nothing.
    }

    /**
     * Starts a logout that isn't tied to a sync result. It shares the same guard, so calling it
     * while a logout is already running does nothing.
     */
    fun triggerForceLogout() {
        if (!loginErrorHandled.getAndSet(true)) {
            onRestored(AuthException(null))
        }
    }

    fun onRestored(e: AuthException) {
        //同期解除をする
        val session = AppSession.instance
        // Deactivates the session while holding the shared AppSession instance's monitor, so this
        // is serialized with any other code that locks on it.
        synchronized(session) {
            session.deactivate()
        }

        // jdeferred's always runs whether clearData resolves or rejects, so the caches, the login
        // id and loginErrorHandled are reset even if clearing fails.
        CommonConfig.clearData(this, getSaveDirectory()).always { _, _, _ ->
            clearImageCache()

            onLogoutFinished()

            // A fresh id makes isLoginChanged true for every screen that recorded the old one.
            DeviceIdPrefs.generateLoginStatusLocalId(this@GenericPublusApplicationActivity)
            GenericPublusApplicationActivity.clearSessionState()

            removeFragment(ProgressDialogFragment.getProgressTag())

            //再度エラーが発生した場合のためにエラーハンドルフラグをクリア
            loginErrorHandled.set(false)
        }

        // This is reached after the clearing callback is registered. getErrorMessage must return a
        // message, because a null result throws at the !! operator.
        val dialog = createErrorDialog(this, e.getErrorMessage(resources)!!)
        // PendingDismissを初期化
        BaseDialogFragment.getPendingDismiss().set(false)
        showDialogSafely(dialog, FragmentTag.FORCE_LOGOUT.name)

    }

    open fun onLogoutFinished() {}

    fun startSync() {
        ContentSyncScheduler.start(this)
    }

    fun clearImageCache() {
        (application as PublusApplication).imageCache.clear()
    }

    open fun onSaveLocationFailed() {}

    /**
     * Ignored while a previous move is still running, so repeated detach events start at most one
     * move and show one spinner.
     */
    fun handleExternalStorageDetached() {
        val task = saveLocationTask
        if (task == null || task.status == AsyncTask.Status.FINISHED) {
            val spinnerMsg = getString(R.string.setting_save_location_external_storage_unmounted)
            val args = Bundle()
            val dialog = SpinnerProgressDialogFragment.newInstance(this, args, spinnerMsg)
            // The same tag string is used to remove the spinner when the move settles.
            showDialogSafely(dialog, "failover_save_location_spinner_progress_dialog")

            val minDuration = resources.getInteger(R.integer.save_location_failover_min_duration).toLong()
            val moveTask = MoveContentTask(this, minDuration)
            saveLocationTask = moveTask
            // The callback acts only when the promise is resolved or rejected. It then clears the
            // task reference so a later detach can start a new move, and calls the
            // onSaveLocationFailed hook in either case.
            moveTask.promise().always { state, _, _ ->
                // 処理が完了した場合
                if (state != Promise.State.PENDING) {
                    failoverDone = true
                    saveLocationTask = null
                    removeFragment("failover_save_location_spinner_progress_dialog")
                    onSaveLocationFailed()
                }

            }
            // Started only after the callback is attached, so the task's completion is always
            // observed.
            moveTask.execute()
        }
    }

    companion object {
        @JvmStatic
        fun clearSessionState() {
            // Reactivates the shared session that onRestored deactivated. It is called from the
            // clearing callback after the new login id is generated.
            AppSession.instance.activate()
        }

        @JvmStatic
        fun stopSync() {
            ContentSyncScheduler.stop()
        }

        @JvmStatic
        fun createErrorDialog(activity: AppCompatActivity, message: String): DialogFragment {
            val bundle = Bundle()
            bundle.putString(BaseDialogFragment.ARG_POSITIVE_TEXT, null)
            return ConfirmDialogFragment.newInstance(activity, bundle,
                    activity.getString(R.string.alert_title_error), message)
        }
    }
}
