/*
 * Runs an in-app purchase and then refreshes local state, chaining jdeferred callbacks so that
 * each step starts when the previous promise settles, whether it was resolved or rejected.
 * PurchaseAction starts a purchase manager whose view is a PurchaseListener, and the listener
 * turns the manager's callbacks into the resolution or rejection of one DeferredObject. When that
 * settles, the content save directory is deleted, the progress dialog is removed, all bookshelves
 * are synced, and the sync result chooses between the activity's auth handling and starting
 * content sync. MaintenanceErrorHandler is a separate fail callback that reports maintenance
 * outages in a dialog.
 */
package com.talbeza.android.sh_jojo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.cashier.buying.BuyingView
import com.talbeza.android.ebook.cashier.buying.CodedException
import com.talbeza.android.ebook.cashier.createPurchaseManager
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ConfirmDialogFragment
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.getErrorMessage
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.common.util.showProgressDialog
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import org.jdeferred.AlwaysCallback
import org.jdeferred.impl.DeferredObject
import org.jdeferred.Promise

class BuyingFlow {

    /**
     * onFinished posts to the handler instead of touching the UI directly; PurchaseAction supplies
     * a handler bound to the main looper.
     */
    class PurchaseListener(val activity: GenericPublusApplicationActivity, val handler: Handler, val deferred: DeferredObject<Any?, Any?, Any?>) : BuyingView {
        override fun onError(e: CodedException) {
            // A rejection still drives the whole follow-up chain, because every later step is an
            // AlwaysCallback.
            deferred.reject(BaseException(e))
        }

        override fun onFinished() {
            // The progress dialog shown here stays up until BookshelfLoadCallback removes it,
            // after the content directory deletion settles.
            handler.post {
                val progressBundle = Bundle()
                progressBundle.putString(BaseDialogFragment.KEY_TITLE, activity.getString(R.string.bookshelves_alert_title_processing))
                progressBundle.putString(BaseDialogFragment.KEY_MESSAGE, activity.getString(R.string.alert_resume_coin_product_buying_message))
                activity.showProgressDialog(progressBundle, null, null)
            }
        }

        override fun onComplete(inBuying: Boolean) {

            // inBuying is ignored; completion always resolves with true.
            deferred.resolve(true)
        }
    }

    /**
     * 購入処理を実行し、完了後に本棚を同期する処理フローです。
     */
    class PurchaseAction<D, R>(val activity: GenericPublusApplicationActivity) : AlwaysCallback<D, R> {

        class ContentLoadCallback<D, R>(val purchaseAction: PurchaseAction<*, *>) : AlwaysCallback<D, R> {
            override fun onAlways(state: Promise.State?, result: D?, error: R?) {
                // This runs after both success and failure of the purchase, so local content is
                // cleared even when buying fails; each nested callback keeps its parent only to
                // reach the activity.
                ContentManager.deleteContentDirAsync(purchaseAction.activity.getSaveDirectory()).always(BookshelfLoadCallback(this))
            }

            class BookshelfLoadCallback<D, R>(val contentLoadCallback: ContentLoadCallback<*, *>) : AlwaysCallback<D, R> {
                override fun onAlways(state: Promise.State?, result: D?, error: R?) {
                    // The dialog is removed before the sync starts, so this flow shows no progress
                    // dialog while bookshelves sync.
                    contentLoadCallback.purchaseAction.activity.removeFragment(ProgressDialogFragment.getProgressTag())
                    BookshelfRepository.syncAll(contentLoadCallback.purchaseAction.activity).always(BookshelfResultCallback(this))
                }

                class BookshelfResultCallback<D, R>(val bookshelfLoadCallback: BookshelfLoadCallback<*, *>) : AlwaysCallback<D, R> {
                    override fun onAlways(state: Promise.State?, result: D?, error: R?) {
                        // On a successful sync the error is null, which falls to the else branch
                        // and starts content sync.
                        val exception = error as BaseException?
                        val activity = bookshelfLoadCallback.contentLoadCallback.purchaseAction.activity
                        if (exception is AuthException) {
                            activity.onRestored(exception)
                        } else {
                            ContentSyncScheduler.start(activity)
                        }
                    }
                }
            }
        }

        override fun onAlways(state: Promise.State?, result: D?, error: R?) {
            val handler = Handler(Looper.getMainLooper())
            // A new deferred and handler are created on each onAlways call, so each call runs its
            // own purchase.
            val deferred: DeferredObject<Any?, Any?, Any?> = DeferredObject()
            val purchaseManager = createPurchaseManager(activity)
            purchaseManager.setView(PurchaseListener(activity, handler, deferred))
            purchaseManager.start()
            // The callback is attached after start(); jdeferred still invokes always-callbacks
            // that are added to an already settled promise.
            deferred.always(ContentLoadCallback(this))
        }
    }

    class MaintenanceErrorHandler<F>(val activity: GenericPublusApplicationActivity) : org.jdeferred.FailCallback<Any?> {
        override fun onFail(error: Any?) {
            val exception = error as BaseException?
            if (exception is ServiceUnavailableException) {
                val message = exception.getErrorMessage(activity.resources)
                val fragment = ConfirmDialogFragment.newInstance(activity, null, null, message, null)
                activity.showDialogSafely(fragment, StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name)
            }
        }
    }
}
