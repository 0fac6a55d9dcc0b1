/*
 * Drives a coin product purchase through four stages: requesting the purchase over the in-app
 * billing service connection, verifying the resulting receipt with a remote verifier, consuming
 * the purchase, and reporting the outcome. Each stage is asynchronous and continues in a nested
 * callback class that holds the presenter and calls its private methods, so control hops between
 * the presenter and its callbacks. All outcomes go to one PurchaseEventListener, which onFlowEvent
 * must set before onPurchaseSuccess starts the flow. A failed verification or a
 * billing-unavailable consume hands the listener a RetryCallback that can re-run that stage.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.api.ReceiptVerifier
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.cashier.entity.Receipt
import com.talbeza.android.ebook.cashier.entity.VerificationResult
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.common.BaseException

class CoinBuyingPresenter(
        private val billingHelper: BuyProductService,
        private val api: ReceiptVerifier,
        private val consumer: IabConsumer)
    : PurchaseCallback {

    private val logTag = this::class.java.simpleName
    /**
     * Set only by onFlowEvent, and read by every later stage, so any access before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: PurchaseEventListener

    override fun onFlowEvent(eventListener: PurchaseEventListener) {
        listener = eventListener
    }

    override fun onPurchaseSuccess(productDetail: ProductDetail) {
        D.debug2 { "start: ${productDetail.productId}" }

        // Fails early when no listener has been set
        listener

        buyProduct(productDetail)
    }

    /**
     * Bridges the connection outcome into a separate deferred typed with CashierException, handed
     * to ServiceReadyAction and ServiceFailureAction; whichever outcome settles it decides between
     * SignedPurchaseCallback and BuyRequestErrorCallback.
     */
    private fun buyProduct(productDetail: ProductDetail) {
        D.debug2 { "buy product: ${productDetail.productId}" }

        // Connect to the billing service and request the purchase
        val deferred = org.jdeferred.impl.DeferredObject<SignedPurchase, CashierException, Unit>()
        // The !! makes a product without an id throw NullPointerException here.
        IabServiceConnection.connect(billingHelper.context)
                .done(ServiceReadyAction(billingHelper, productDetail.productId!!, deferred))
                .fail(ServiceFailureAction(billingHelper, deferred))
        // These handlers are attached after the connection callbacks; a JDeferred deferred that is
        // already settled still runs handlers added later, so the result is not lost.
        deferred
                .done(SignedPurchaseCallback(this, productDetail))
                .fail(BuyRequestErrorCallback(this))
    }

    class SignedPurchaseCallback(
            private val presenter: CoinBuyingPresenter,
            private val productDetail: ProductDetail)
        : org.jdeferred.DoneCallback<SignedPurchase> {

        override fun onDone(signedPurchase: SignedPurchase) {
            // Pairs the signed purchase with the original product detail so that the verifier
            // receives both.
            val receipt = Receipt(signedPurchase, productDetail)
            presenter.verifyReceipt(signedPurchase.purchase, receipt)
        }
    }

    class BuyRequestErrorCallback(private val presenter: CoinBuyingPresenter) : org.jdeferred.FailCallback<CashierException> {
        override fun onFail(cashierException: CashierException) {
            // User cancellation and generic cancellation only turn loading off; no error reaches
            // the listener.
            if (cashierException.code == BillingBase.RESULT_USER_CANCELED
                    || cashierException.code == BillingBase.RESULT_CANCELED) {
                val buyingException = BuyingException(BuyingErrorCode.fromCode(cashierException.code), cashierException)
                D.debug2 { "notify cancel coin product buying; error: ${buyingException.code}" }

                presenter.listener.setLoading(false)
            } else {
                // Any other billing code is mapped through BuyingErrorCode.fromCode and reported
                // before loading stops.
                val buyingException = BuyingException(BuyingErrorCode.fromCode(cashierException.code), cashierException)
                D.debug2 { "notify buying request error: ${buyingException.code}" }

                presenter.listener.onError(buyingException)

                presenter.listener.setLoading(false)
            }
        }
    }

    private fun verifyReceipt(purchase: Purchase, receipt: Receipt) {
        D.debug2 { "verify receipt: ${purchase.productId}" }

        api.verifyReceipt(receipt)
                .done(ReceiptVerificationCallback(this, purchase, receipt))
                .fail(ReceiptVerificationFailureCallback(this, purchase, receipt))
    }

    class ReceiptVerificationCallback(
            private val presenter: CoinBuyingPresenter,
            private val purchase: Purchase,
            private val receipt: Receipt)
        : org.jdeferred.DoneCallback<VerificationResult> {

        /**
         * Error is checked before invalid, so a status with both flags set takes the retry path.
         */
        override fun onDone(result: VerificationResult) {
            val receiptStatus = result.status
            if (receiptStatus.error) {
                // A verifier-reported error is offered for retry rather than ending the flow.
                val receiptVerificationException = ReceiptVerificationException(ReceiptErrorCode.fromCode(receiptStatus.statusCode))
                presenter.confirmRetryReceiptVerification(receiptVerificationException, purchase, receipt)
            } else if (receiptStatus.invalid) {
                val receiptVerificationException = ReceiptVerificationException(ReceiptErrorCode.fromCode(receiptStatus.statusCode))
                D.debug2 { "notify receipt verification error: ${receiptVerificationException.errorCode}" }

                // The invalid receipt is reported through onRestored.
                presenter.listener.onRestored(receiptVerificationException)

                // An invalid receipt only consumes the product, without a retry
                D.debug2 { "consume invalid product: ${purchase.productId}" }

                // NoopCallback discards any failure. The always callback reports completion with
                // false whether or not the consume succeeded, and it passes a null purchase when
                // the consume was rejected.
                presenter.consumer.consume(purchase)
                        .fail(NoopCallback(presenter))
                        .always(InvalidConsumeFailureCallback(presenter))
            } else {
                presenter.consumeProduct(purchase)
            }
        }
    }

    /**
     * Ignores the failure; it is used where an AlwaysCallback already handles both outcomes.
     */
    class NoopCallback(private val presenter: CoinBuyingPresenter) : org.jdeferred.FailCallback<CashierException> {
        override fun onFail(reason: CashierException) {
        }
    }

    class InvalidConsumeFailureCallback(private val presenter: CoinBuyingPresenter) : org.jdeferred.AlwaysCallback<Purchase, CashierException> {
        /**
         * The purchase is null when the consume was rejected, and notifyCoinBuyingComplete accepts
         * that.
         */
        override fun onAlways(state: org.jdeferred.Promise.State, purchase: Purchase?, reason: CashierException?) {
            presenter.notifyCoinBuyingComplete(purchase, false)
        }

    }

    class ReceiptVerificationFailureCallback(
            private val presenter: CoinBuyingPresenter,
            private val purchase: Purchase,
            private val receipt: Receipt)
        : org.jdeferred.FailCallback<BaseException> {

        override fun onFail(reason: BaseException) {
            // A failed verifier call maps to UNAVAILABLE, keeps the original reason as cause, and
            // joins the same retry path as a verifier-reported error.
            val receiptVerificationException = ReceiptVerificationException(ReceiptErrorCode.UNAVAILABLE, reason)
            presenter.confirmRetryReceiptVerification(receiptVerificationException, purchase, receipt)
        }
    }

    /**
     * Passes a ReceiptRetryCallback to the listener through onPurchaseStarted. The flow pauses
     * until the listener answers, and the exception itself is only logged.
     */
    private fun confirmRetryReceiptVerification(
            e: ReceiptVerificationException,
            purchase: Purchase,
            receipt: Receipt) {
        D.debug2 { "confirm to retry receipt verification; error: ${e.errorCode}" }

        listener.onPurchaseStarted(ReceiptRetryCallback(this, purchase, receipt))
    }

    class ReceiptRetryCallback(
            private val presenter: CoinBuyingPresenter,
            private val purchase: Purchase,
            private val receipt: Receipt)
        : RetryCallback {

        /**
         * True reruns verification with the same purchase and receipt, so retries can repeat with
         * no limit. False ends the flow with loading off and the purchase not consumed.
         */
        override fun onResult(retry: Boolean) {
            if (retry) {
                D.debug2 { "retry receipt verification: ${purchase.productId}" }

                presenter.verifyReceipt(purchase, receipt)
            } else {
                D.debug2 { "complete coin product buying (receipt verification failed): ${purchase.productId}" }

                presenter.listener.setLoading(false)
            }
        }
    }

    /**
     * Each call opens its own billing connection inside IabConsumer, so a retry starts from a new
     * connection.
     */
    private fun consumeProduct(purchase: Purchase) {
        D.debug2 { "consume product: ${purchase.productId}" }

        consumer.consume(purchase)
                .done(ConsumeSuccessCallback(this))
                .fail(ConsumeErrorCallback(this, purchase))
    }

    class ConsumeSuccessCallback(private val presenter: CoinBuyingPresenter) : org.jdeferred.DoneCallback<Purchase> {
        override fun onDone(purchase: Purchase) {
            presenter.notifyCoinBuyingComplete(purchase, true)
        }
    }

    class ConsumeErrorCallback(
            private val presenter: CoinBuyingPresenter,
            private val purchase: Purchase)
        : org.jdeferred.FailCallback<CashierException> {

        override fun onFail(cashierException: CashierException) {
            // An item-unavailable code is treated as already consumed and counts as success.
            if (cashierException.code == BillingBase.RESULT_ITEM_UNAVAILABLE) {
                D.debug2 { "item not owned: ${purchase.productId}" }

                presenter.notifyCoinBuyingComplete(purchase, true)
            } else if (cashierException.code == BillingBase.RESULT_BILLING_UNAVAILABLE) {
                val buyingException = BuyingException2(BuyingErrorCode.fromCode(cashierException.code), cashierException)
                D.debug2 { "confirm to retry consume product; error: ${buyingException.errorCode}" }

                presenter.listener.onPurchaseCancelled(ConsumeRetryCallback(presenter, purchase))
            } else {
                // Any other code is reported through onPurchaseFinished and ends the flow with
                // isSuccess false.
                val buyingException = BuyingException2(BuyingErrorCode.fromCode(cashierException.code), cashierException)
                D.debug2 { "notify consume product error: ${buyingException.errorCode}" }

                presenter.listener.onPurchaseFinished(buyingException)
                presenter.notifyCoinBuyingComplete(purchase, false)
            }
        }
    }

    /**
     * Passes isSuccess straight to setLoading: a successful consume calls setLoading(true) and a
     * failed one calls setLoading(false).
     */
    private fun notifyCoinBuyingComplete(purchase: Purchase?, isSuccess: Boolean) {
        D.debug2 { "notify complete coin product buying: ${purchase?.productId}" }

        listener.setLoading(isSuccess)
    }

    class ConsumeRetryCallback(
            private val presenter: CoinBuyingPresenter,
            private val purchase: Purchase)
        : RetryCallback {

        /**
         * True runs consumeProduct again for the same purchase; false turns loading off without
         * consuming.
         */
        override fun onResult(retry: Boolean) {
            if (retry) {
                D.debug2 { "retry consume product: ${purchase.productId}" }

                presenter.consumeProduct(purchase)
            } else {
                D.debug2 { "complete coin product buying (consume product failed): ${purchase.productId}" }

                presenter.listener.setLoading(false)
            }
        }
    }
}
