/*
 * Lets the user move all downloaded content between the internal and the external save location
 * and shows how much space that content takes. On start a background DetectContentSizeTask
 * measures the content, the header shows the size, and once the task settles the accessible
 * locations are listed with the stored one checked. Picking the other location opens a
 * confirmation dialog, and onDialogResult then calls changeSaveLocation. That method checks sizes
 * and free space, copies with FileCopyTask under a bar progress dialog, and afterwards deletes the
 * contents directory of the source on success or of the destination on failure or cancel. The
 * fields detectTask, moveTask and deleteTask hold the latest task of each kind so that later calls
 * and onDestroy can cancel it, and the callbacks compare task identity to ignore results of tasks
 * that were replaced.
 */
package com.talbeza.android.sh_jojo.setting

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.repository.ContentStore
import com.talbeza.android.ebook.content.storage.FileCopyTask
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.BarProgressDialogFragment
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ConfirmDialogFragment
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.SaveLocation
import com.talbeza.android.sh_jojo.common.SaveLocationProvider
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.SpinnerProgressDialogFragment
import com.talbeza.android.sh_jojo.common.util.DefaultSaveLocationProvider
import com.talbeza.android.sh_jojo.common.util.getSaveLocationType
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.setSaveLocationType
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.setting.storage.StorageLocationAdapter
import org.a.task.PromiseTask
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.ProgressCallback
import org.jdeferred.Promise
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Implements DialogResultListener so that the confirmation, progress and error dialogs report back
 * through onDialogResult and onDialogClosed, which tell them apart by the tag they were shown
 * with.
 */
class SettingSaveLocationActivity : GenericPublusApplicationActivity(), BaseDialogFragment.DialogResultListener {

    /**
     * The name of SAVE_LOCATION_FAILOVER is used as the Intent extra key that finish() puts in the
     * result.
     */
    enum class ResultBundleKey {
        SAVE_LOCATION_FAILOVER
    }

    /**
     * The views are looked up lazily on first access, so they are only touched after
     * setContentView has run in onCreate.
     */
    private val exitButton: Button by lazy { findViewById(R.id.exit_button) as Button }
    private val listView: ListView by lazy { findViewById(R.id.list_view) as ListView }
    private val headerCaption: TextView by lazy { findViewById(R.id.header_caption) as TextView }
    /**
     * Replaced by a new StorageLocationAdapter each time showSaveLocationList runs; nothing reads
     * it before that first assignment.
     */
    private lateinit var saveLocationListViewAdapter: BaseAdapter
    /**
     * Source of both internalLocation and externalLocation; it is built from applicationContext
     * rather than from the activity.
     */
    private val saveLocationRepository: SaveLocationProvider by lazy {
        DefaultSaveLocationProvider(
                applicationContext
        )
    }

    /**
     * The bar dialog of the copy in progress. It is set in changeSaveLocation and cleared in
     * dismissChangingProgress, and while it is null, updateCopyProgress and showCleanupProgress
     * change nothing.
     */
    private var progressDialog: BarProgressDialogFragment? = null

    // 最後に呼び出された DetectContentSizeTask をキャンセルするのに使う
    private var detectTask: DetectContentSizeTask? = null
    // 最後に呼び出された FileCopyTask をキャンセルするのに使う(changeSaveLocation()のタイミングで更新される)
    private var moveTask: FileCopyTask? = null
    /**
     * The latest DeleteFileTask. startDeletion cancels the previous one before starting a new one,
     * and the task's own callback clears this field once it settles.
     */
    private var deleteTask: DeleteFileTask? = null

    /**
     * Handed to FileCopyTask as the repository whose content is copied.
     */
    private val contentBodyRepository: ContentStore by lazy {
        ContentManager.createRepository(
            this
        )
    }
    private val readerAnalyticsScreenName: String by lazy { getString(R.string.screen_name_content_save_location) }
    // null は Size Calculation Error を表す．
    private var contentSize: Long? = null
    /**
     * The list last given to the adapter, in the same order; restoreCheckedItems maps its indexes
     * onto list rows, so it must always be replaced together with the adapter.
     */
    private var saveLocationItems: List<SettingDependencies> = emptyList()

    /**
     * Only detection is started here; the list is built later, when the detection task settles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting_save_location)

        exitButton.setOnClickListener { finish() }

        startDetection()
    }

    override fun onResume() {
        super.onResume()
        // Screen start and stop events are paired across resume and pause, using the name that
        // getLabel returns.
        ReaderAnalytics.send(ScreenLog.start(label))
    }

    override fun onPause() {
        ReaderAnalytics.send(ScreenLog.stop(label))
        super.onPause()
    }

    /**
     * Cancels any detection, copy and deletion task that is still held before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        cancelDetection()
        cancelChangeTask()
        cancelDeletion()
        super.onDestroy()
    }

    override fun onSaveLocationFailed() {
        // After the superclass has handled the failure, the size is measured again and the list is
        // rebuilt from fresh storage state.
        super.onSaveLocationFailed()
        startDetection()
    }

    override fun finish() {
        // failoverDone comes from the superclass; without it the result is left as it was, so the
        // caller gets no extra.
        if (failoverDone) {
            // コンテンツ保存先のfailoverが発生したことを呼び出し元に通知する
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            })
        }
        super.finish()
    }

    /**
     * ContentManagerにコンテンツサイズの計算を依頼し、進捗ダイアログを表示する
     */
    @Synchronized
    private fun startDetection() {
        // The spinner shown under DETECTING_PROGRESS_TAG stays up until the latest detection task
        // settles and dismissDetectingProgress removes it.
        val ts = getString(R.string.setting_save_location_detection_message)
        showDialogSafely(
                SpinnerProgressDialogFragment.newInstance(this, Bundle(), ts),
                DETECTING_PROGRESS_TAG
        )

        // The old task is cancelled and the new one stored before any callback is attached, so the
        // identity checks below can tell the current task from a replaced one.
        cancelDetection()
        val task = DetectContentSizeTask()
        detectTask = task
        task.execute()
        // The first fail callback shows the error dialog for any failure other than cancellation,
        // while the second one resets the size only for the current task. The always callback
        // rebuilds the list and closes the spinner only when this task is still the current one. A
        // task replaced by a newer startDetection therefore leaves the newer task's spinner alone.
        task.promise()
            .fail(FailCallback<Throwable> { ex ->
                // キャンセルされた場合はダイアログ表示しない
                if (ex !is CancellationException) {
                    showContentSizeError()
                }
            })
            .done(DoneCallback<Long> {
                // changeSaveLocation reads contentSize later; while it is null, no change of
                // location is started.
                contentSize = it
                showContentSize(it)
            })
            .fail(FailCallback<Throwable> {
                if (detectTask === task) {
                    contentSize = null
                    showContentSize(null)
                }
            })
            .always(AlwaysCallback<Long, Throwable> { state, _, _ ->
                if (isSettled(state) && detectTask === task) {
                    buildSaveLocationItems()
                    dismissDetectingProgress()
                }
            })
    }

    // 実行中のサイズ計算タスクをキャンセルする
    private fun cancelDetection() {
        // Cancels with interruption allowed; clearing the field makes the always callback of the
        // cancelled task skip its work.
        detectTask?.cancel(true)
        detectTask = null
    }

    // 現在の同期設定、内部・外部ストレージの状態から自分自身を更新する
    private fun buildSaveLocationItems() {
        // Lists internal first, then external; externalLocation may be null and is dropped. Each
        // item is marked enabled when its type equals the stored type. For example, with
        // EXTERNAL_STORAGE stored and both locations accessible, the result is
        // [internal(enabled=false), external(enabled=true)].
        val currentSaveLocationType = getSaveLocationType()
        val saveLocations = listOf(internalLocation, externalLocation)
                // null は null object ではないので null を除外する
                .filterNotNull()
                // リストビューに表示するのはアクセス可能なもののみ.
                .filter{ it.isAccessible }
                .map { SettingDependencies(this, it, it.type == currentSaveLocationType) }

        for (saveLocation in saveLocations) {
            if (!saveLocation.dependency.isAccessible) {
                showStorageSizeError(getSaveLocationLabel(saveLocation.dependency.type))
            }
        }

        // Stored before display so that restoreCheckedItems, called from click and dialog
        // handlers, works on the same list the adapter shows.
        saveLocationItems = saveLocations
        showSaveLocationList(saveLocationItems)
    }

    private fun showSaveLocationList(items: List<SettingDependencies>) {
        // リストビューに配置
        saveLocationListViewAdapter = StorageLocationAdapter(this, items)
        listView.apply {
            adapter = saveLocationListViewAdapter
            // Check marks come from the enabled flag of each item, so exactly the stored location
            // appears checked.
            for ((i, dep) in items.withIndex())
                setItemChecked(i, dep.enabled)

            // A tap on an inaccessible location shows an error and redraws the list. A tap on the
            // other accessible location asks for confirmation, and a tap on the location already
            // in use starts nothing.
            setOnItemClickListener(
                    { _, _, position, _ ->
                        val target = items[position]

                        if (!target.dependency.isAccessible) {
                            showStorageSizeError(getSaveLocationLabel(target.dependency.type))
                            restoreCheckedItems()
                            buildSaveLocationItems()
                        } else {
                            val current = getSaveLocationType()
                            if (target.dependency.type != current) {
                                // isExternalStorageAvailable returns whether
                                // ContentDownloadRegistry has pending downloads. In that case the
                                // dialog asks to cancel them first, and its result makes
                                // onDialogResult call cancelAll before changing.
                                if(isExternalStorageAvailable) {
                                    showCancelDownloadConfirm(
                                            getSaveLocationLabel(current),
                                            getSaveLocationLabel(target.dependency.type)
                                    )
                                } else {
                                    showChangeConfirm(
                                            getSaveLocationLabel(current),
                                            getSaveLocationLabel(target.dependency.type)
                                    )
                                }
                            }
                            //他はダイアログの OK/CANCEL
                        }
                    }
            )
        }
        saveLocationListViewAdapter.notifyDataSetChanged()
    }

    // itemのchecked状態を内部状態と同期する
    private fun restoreCheckedItems() = saveLocationItems.forEachIndexed{i,item -> listView.setItemChecked(i, item.enabled) }

    private fun updateCopyProgress(progress: Double) {
        // The progress is scaled by 100 and rounded, so 0.374 becomes 37; the bar and the caption
        // both receive that integer.
        val value = Math.round(progress * 100).toInt()
        val message = getString(R.string.setting_save_location_copy_progress, value)
        progressDialog?.progressBar?.progress = value
        progressDialog?.setCaption(message)
    }

    /**
     * 現在の設定からコンテンツ保存先を変更する. コンテンツ保存先で"内部ストレージ"を指定すると外部ストレージからのコンテンツコピーを、"外部ストレージ"を指定するとSDカードへのコンテンツコピーを行う
     */
    private fun changeSaveLocation() {
        // The direction follows the stored type: with an internal type, internalLocation is copied
        // to externalLocation, and otherwise the other way round. Each branch that cannot form a
        // pair shows a storage error naming the side at fault and yields null.
        val currentType = getSaveLocationType()
        val locationPair = if (currentType.isInternal) {
            val src = internalLocation
            val dest = externalLocation
            when {
                !src.isAccessible -> {
                    showStorageSizeError(getSaveLocationLabel(SaveLocationType.INTERNAL_STORAGE))
                    null
                }
                dest != null && dest.isAccessible -> {
                    SaveLocationPair(src, dest)
                }
                else -> {
                    showStorageSizeError(getSaveLocationLabel(SaveLocationType.EXTERNAL_STORAGE))
                    null
                }
            }
        } else {
            val src = externalLocation
            val dest = internalLocation
            when {
                src != null && src.isAccessible -> {
                    if (dest.isAccessible) {
                        SaveLocationPair(src, dest)
                    } else {
                        showStorageSizeError(getSaveLocationLabel(SaveLocationType.INTERNAL_STORAGE))
                        null
                    }
                }
                else -> {
                    showStorageSizeError(getSaveLocationLabel(SaveLocationType.EXTERNAL_STORAGE))
                    null
                }
            }
        }

        // Without a pair nothing is copied; the check marks are restored and the list is rebuilt
        // from the current storage state.
        if (locationPair != null) {
            val src = locationPair.source
            val dst = locationPair.destination
            // Uses the same monitor as the synchronized startDetection and cancelChangeTask; the
            // monitor is re-entrant, so the nested cancelChangeTask call does not block.
            synchronized(this) {
                cancelChangeTask()

                // The checks run in order, and the first one that fails shows a single dialog. The
                // space check requires strictly more usable space than the content size. For
                // example, with 500 MB of content and 400 MB or exactly 500 MB free, the
                // destination-full error is shown.
                val hasError = when {
                    contentSize == null -> {
                        showContentSizeError()
                        true
                    }
                    !src.isAccessible -> {
                        showStorageSizeError(getSaveLocationLabel(src.type))
                        true

                    }
                    !dst.isAccessible -> {
                        showStorageSizeError(getSaveLocationLabel(dst.type))
                        true
                    }
                    contentSize?.let { dst.root.usableSpace > it } != true -> {
                        val message = getString(R.string.setting_save_location_error_destination_storage_is_full, getSaveLocationLabel(dst.type))
                        showErrorDialog(message, DESTINATION_FULL_ERROR_TAG)
                        true
                    }
                    else -> {
                        false
                    }
                }

                // After any error the check marks are reset and detection runs again, which
                // measures anew and rebuilds the list when it settles.
                if (hasError) {
                    // エラーが発生した場合の処理を共通化
                    restoreCheckedItems()
                    startDetection()
                } else {
                    // moveTask is set and the callbacks are attached here, but execute is only
                    // called at the end, after the progress dialog is up.
                    val task = FileCopyTask(contentBodyRepository, PROGRESS_MAX, src.root, dst.root)
                    moveTask = task
                    task.promise()
                        .done(DoneCallback {
                            // The stored type is switched before the source is cleaned up, so the
                            // new location stays in effect even if the deletion fails.
                            // clearChangeTask empties moveTask, so closing the dialog during
                            // cleanup no longer starts the cancel path in onDialogClosed.
                            updateSaveLocation(dst.type)

                            clearChangeTask()
                            showCleanupProgress()

                            // Only the contents directory under the old root is deleted, and the
                            // progress dialog stays open until that deletion settles.
                            startDeletion(ContentManager.getContentsDirectory(src.root))
                                .always(AlwaysCallback<Boolean, Throwable> { state, _, _ ->
                                    if (isSettled(state)) {
                                        dismissChangingProgress()
                                        buildSaveLocationItems()
                                    }
                                })
                        })
                        .fail(FailCallback { ex ->
                            clearChangeTask()

                            // On failure, including cancellation, the contents directory under the
                            // destination root is deleted before the dialog closes and the check
                            // marks are reset.
                            startDeletion(ContentManager.getContentsDirectory(dst.root))
                                .always(AlwaysCallback<Boolean, Throwable> { state, _, _ ->
                                    if (isSettled(state)) {
                                        dismissChangingProgress()

                                        // キャンセルされた場合はダイアログ表示しない
                                        if (ex !is CancellationException) {
                                            showChangeFailedError(getSaveLocationLabel(dst.type))
                                        }
                                        restoreCheckedItems()
                                        buildSaveLocationItems()
                                    }
                                })
                        })
                        .progress(ProgressCallback {
                            // Each progress value is cast to Double before updateCopyProgress
                            // scales it.
                            updateCopyProgress(it as Double)
                        })

                    val ts = getString(R.string.setting_save_location_changing_message)

                    // 進捗ダイアログを表示
                    val args = Bundle().apply {
                        putString(BaseDialogFragment.KEY_POSITIVE_BUTTON_TEXT, null)
                        putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
                        putBoolean(ProgressDialogFragment.Args.IS_CANCELABLE_ON_TOUCH_OUTSIDE.name, false)
                    }
                    val dialog = BarProgressDialogFragment()
                    BaseDialogFragment.buildDialogArgs(this, args, null, ts, R.layout.dialog_bar_progress_centering)
                    args.putString(BaseDialogFragment.KEY_POSITIVE_BUTTON_TEXT, null)
                    dialog.arguments = args
                    progressDialog = dialog

                    showDialogSafely(dialog, CHANGING_PROGRESS_TAG)
                    // The dialog binds its progress bar only once shown, which the update below needs.
                    supportFragmentManager.executePendingTransactions()
                    // The bar and caption start at 0 before the copy runs, so the first progress
                    // report only moves them forward.
                    updateCopyProgress(0.0)
                    task.execute()
                }
            }
        } else {
            restoreCheckedItems()
            buildSaveLocationItems()
        }
    }

    /**
     * Cancels only a task that has not finished, but always drops the reference, so later code
     * sees no copy in progress.
     */
    private fun cancelChangeTask() {
        synchronized(this@SettingSaveLocationActivity) {
            moveTask?.also {
                if (it.status != AsyncTask.Status.FINISHED) {
                    it.cancel(true)
                }
            }
            moveTask = null
        }
    }

    /**
     * Allows one deletion at a time by cancelling the previous one first. The returned promise
     * already carries the callback that clears deleteTask, and callers chain their own always
     * callbacks onto it.
     */
    private fun startDeletion(targetFile: File): Promise<Boolean, Throwable, Unit> {
        cancelDeletion()
        val task = DeleteFileTask(targetFile)
        return task.promise().always(AlwaysCallback<Boolean, Throwable> { state, _, _ ->
            if (isSettled(state)) {
                clearDeleteTask()
            }
        }).also {
            task.execute()
            deleteTask = task
        }
    }

    private fun cancelDeletion() {
        deleteTask?.also {
            if (it.status != AsyncTask.Status.FINISHED) {
                it.cancel(true)
            }
        }
        deleteTask = null
    }

    /**
     * Every storage error uses the same tag, so the dialog is identified by kind rather than by
     * location.
     */
    private fun showStorageSizeError(storageLabel: String) {
        val message = getString(R.string.setting_save_location_error_storage_size_calculation_failed, storageLabel)
        showErrorDialog(message, STORAGE_SIZE_ERROR_TAG)
    }

    private fun showContentSizeError() {
        val message = getString(R.string.setting_save_location_error_content_size_calculation_failed)
        showErrorDialog(message, CONTENT_SIZE_ERROR_TAG)
    }

    /**
     * Fills the header with the formatted size; a null size, meaning the calculation failed, is
     * passed on to the formatter as is.
     */
    private fun showContentSize(size: Long?) {
        val formatted = ByteSizeFormatter.format(size)
        headerCaption.text = getString(R.string.setting_save_location_contents_size, formatted)
    }

    private fun showChangeFailedError(saveLocationLabel: String) {
        val message = getString(R.string.setting_save_location_error_changing_failed, saveLocationLabel)
        showErrorDialog(message, CHANGE_FAILED_ERROR_TAG)
    }

    private fun showChangeConfirm(current: String, dest: String) {
        val ts = getString(R.string.alert_title_confirmation)
        // The format receives the destination label first and the current label second.
        val ms = getString(R.string.setting_save_location_change_confirmation_message, dest, current)
        val args = Bundle().apply {
            putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
        }
        showDialogSafely(
                ConfirmDialogFragment.newInstance(this, args, ts, ms, null),
                CHANGE_CONFIRM_TAG
        )
    }

    /**
     * Although its tag reads as a progress tag, this is a confirmation dialog; a positive result
     * makes onDialogResult cancel all downloads and then change the location.
     */
    private fun showCancelDownloadConfirm(current: String, dest: String) {
        val ts = getString(R.string.alert_title_confirmation)
        val ms = getString(R.string.setting_save_location_cancel_download_confirmation_message, dest, current)
        val args = Bundle().apply {
            putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
        }
        showDialogSafely(
                ConfirmDialogFragment.newInstance(this, args, ts, ms, null),
                CANCEL_DOWNLOAD_PROGRESS_TAG
        )
    }


    /**
     * Every error dialog is a ConfirmDialogFragment titled as an error. Their tags are not handled
     * in this activity, so their results go to the superclass.
     */
    private fun showErrorDialog(message: String, tag: String) {
        val ts = getString(R.string.alert_title_error)
        showDialogSafely(
                ConfirmDialogFragment.newInstance(this, null, ts, message, null),
                tag
        )
    }

    private fun dismissDetectingProgress() {
        removeFragment(DETECTING_PROGRESS_TAG)
    }

    /**
     * Clearing progressDialog makes any later progress or cleanup update do nothing.
     */
    private fun dismissChangingProgress() {
        removeFragment(CHANGING_PROGRESS_TAG)
        progressDialog = null
    }

    private fun dismissCancelChangingProgress() {
        removeFragment(CANCEL_CHANGING_PROGRESS_TAG)
    }

    private fun clearChangeTask() {
        moveTask = null
    }

    private fun clearDeleteTask() {
        deleteTask = null
    }

    /**
     * Reuses the copy dialog for the deletion phase. It resets the bar and disables the negative
     * button, so the cleanup cannot be cancelled from that button.
     */
    private fun showCleanupProgress() {
        progressDialog?.apply {
            resetProgress()
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                isEnabled = false
            }
        }

        val ts = getString(R.string.setting_save_location_cleanup_message)
        progressDialog?.setCaption(ts)
    }

    /**
     * The when covers both enum values, so every type gets a label.
     */
    private fun getSaveLocationLabel(type: SaveLocationType): String {
        return when (type) {
            SaveLocationType.INTERNAL_STORAGE -> getString(R.string.setting_save_location_internal_storage)
            SaveLocationType.EXTERNAL_STORAGE -> getString(R.string.setting_save_location_external_storage)
        }
    }

    /**
     * Writes the stored type that getSaveLocationType reads, which buildSaveLocationItems and
     * changeSaveLocation use to pick the checked item and the copy direction.
     */
    private fun updateSaveLocation(newType: SaveLocationType) = setSaveLocationType(newType)

    /**
     * internalLocation is never null, but externalLocation may be null, and every caller checks it
     * before use.
     */
    private val internalLocation: SaveLocation
        get() = saveLocationRepository.currentSaveLocation

    private val externalLocation: SaveLocation?
        get() = saveLocationRepository.defaultSaveLocation

    override fun getLabel(): String = readerAnalyticsScreenName

    /**
     * A positive result on either confirmation starts a change; other tags go to the superclass.
     */
    override fun onDialogResult(tag: String?, args: Bundle?, resultCode: Int) {
        // Cancel (the confirmations' and the copy progress's) is no "yes": it closes the dialog.
        if (resultCode == DialogInterface.BUTTON_NEGATIVE) return onDialogClosed(tag, args)
        when (tag) {
            CHANGE_CONFIRM_TAG -> {
                val type = getSaveLocationType()
                // next is computed only for the analytics label; changeSaveLocation derives the
                // direction from the stored type on its own.
                val next = when (type) {
                    SaveLocationType.EXTERNAL_STORAGE -> SaveLocationType.INTERNAL_STORAGE
                    SaveLocationType.INTERNAL_STORAGE -> SaveLocationType.EXTERNAL_STORAGE
                }
                ReaderAnalytics.send(
                    EventLog.Builder()
                        .setScreenName(label)
                        .setCategory("コンテンツの保存先")
                        .setAction("コンテンツの保存先を変更")
                        .setLabel(getSaveLocationLabel(next))
                        .build()
                )
                changeSaveLocation()
            }
            CANCEL_DOWNLOAD_PROGRESS_TAG -> {
                ContentDownloadRegistry.cancelAll()
                changeSaveLocation()
            }
            else -> super<GenericPublusApplicationActivity>.onDialogResult(tag, args, resultCode)
        }
    }

    // ダイアログが閉じられた後の処理
    override fun onDialogClosed(tag: String?, args: Bundle?) {
        // Closing a confirmation only resets the check marks. Closing the copy dialog while
        // moveTask is still set means the copy is running, so it shows a spinner, cancels the
        // copy, and deletes the contents directory under the copy's targetDir. After a successful
        // copy, moveTask is already null, so only the check marks are reset.
        when (tag) {
            CHANGE_CONFIRM_TAG, CANCEL_DOWNLOAD_PROGRESS_TAG -> restoreCheckedItems()
            CHANGING_PROGRESS_TAG -> {
                val task = moveTask
                // show cancellation dialog and cancel the task
                if (task != null) {
                    val message = getString(R.string.setting_save_location_cancel_changing_message)
                    showDialogSafely(SpinnerProgressDialogFragment.newInstance(this, Bundle(), message), CANCEL_CHANGING_PROGRESS_TAG)

                    cancelChangeTask()
                    startDeletion(ContentManager.getContentsDirectory(task.targetDir))
                        .always(AlwaysCallback<Boolean, Throwable> { state, _, _ ->
                            if (isSettled(state)) {
                                dismissCancelChangingProgress()
                                restoreCheckedItems()
                            }
                        })

                } else {
                    // 既にキャンセルが終わっているため，チェック状態を戻すだけ
                    restoreCheckedItems()
                }
            }
            else -> super<GenericPublusApplicationActivity>.onDialogClosed(tag, args)
        }
    }

    /**
     * Detect content size.
     */
    private inner class DetectContentSizeTask : PromiseTask<Void, Unit, Long>() {

        /**
         * An inner class, so compute can pass the activity to ContentManager; a thrown exception
         * rejects the promise, which startDetection handles through its fail callbacks.
         */
        override fun compute(): Long = ContentManager.calculateTotalSize(this@SettingSaveLocationActivity)
    }

    private class DeleteFileTask(private val file: File) : PromiseTask<Void, Unit, Boolean>() {

        /**
         * deleteRecursively returns false when some file could not be deleted; callers only wait
         * for the promise to settle and do not read this value.
         */
        override fun compute(): Boolean = file.deleteRecursively()
    }

    /**
     * コンテンツ保存先の移動元と移動先をペアとして保持する
     * このクラス自身は保存先の移動先として妥当な場所かどうかについて関知しない
     *
     * @param source       ソースストレージを表現する
     * @param destination  ディスティネーションストレージを表現する
     */
    private class SaveLocationPair(val source: SaveLocation, val destination: SaveLocation) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SaveLocationPair) return false
            if (source != other.source) return false
            if (destination != other.destination) return false
            return true
        }

        override fun hashCode(): Int {
            var result = source.hashCode()
            result = 31 * result + destination.hashCode()
            return result
        }

        override fun toString(): String {
            return "SaveLocationPair(src=$source, dst=$destination)"
        }

    }

    /**
     * The tags tell the dialogs apart in onDialogResult and onDialogClosed, and removeFragment
     * uses them to close the progress dialogs.
     */
    companion object {

        private val DETECTING_PROGRESS_TAG = "tag_detecting_save_location_progress"
        private val CHANGING_PROGRESS_TAG = "tag_changing_save_location_progress"
        private val CANCEL_DOWNLOAD_PROGRESS_TAG = "tag_cancel_download_and_changing_save_location_progress"
        private val CANCEL_CHANGING_PROGRESS_TAG = "tag_cancel_changing_save_location_progress"
        private val CHANGE_CONFIRM_TAG = "tag_changing_save_location_confirm"
        private val DESTINATION_FULL_ERROR_TAG = "tag_destination_storage_full_error"
        private val CHANGE_FAILED_ERROR_TAG = "tag_changing_save_location_failed_error"
        private val STORAGE_SIZE_ERROR_TAG = "tag_storage_size_calculation_failed_error"
        private val CONTENT_SIZE_ERROR_TAG = "tag_content_size_calculation_failed_error"
        /**
         * Passed to FileCopyTask as its maximum progress value.
         */
        private val PROGRESS_MAX = 100

        /**
         * Returns true for RESOLVED or REJECTED and false for PENDING, so callbacks act only once
         * the task has finished one way or the other.
         */
        private fun isSettled(state: Promise.State) = setOf(Promise.State.RESOLVED, Promise.State.REJECTED).contains(state)

        /**
         * Returns whether ContentDownloadRegistry has pending downloads; the click handler uses it
         * to choose which confirmation dialog to show.
         */
        private val isExternalStorageAvailable: Boolean
            get() {
                return ContentDownloadRegistry.hasPending()
            }
    }
}
