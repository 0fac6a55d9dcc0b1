/*
 * Tests coin products and in-app purchases against the StoreServer and the billing service that
 * BillingStandIn registers. The buy helper follows a purchase from start to finish: it starts the
 * app's buying flow, waits for the buy screen to be launched, answers it through
 * BillingStandIn.answerPurchase, and waits for the Recorder to receive a loading state. ownedSkus
 * asks the billing service which SKUs are still owned, which is how the tests check that a
 * purchase was consumed. Purchases are unpaid unless a test calls setNextPurchasePaid first.
 */
package com.talbeza.android.ebook.cashier

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import com.android.vending.billing.BillingStandIn
import com.android.vending.billing.BuyActivity
import com.android.vending.billing.IInAppBillingService
import com.android.vending.billing.InAppBillingService
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.await
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.cashier.api.CashierApiConfiguration
import com.talbeza.android.ebook.cashier.api.WebCoinProductStore
import com.talbeza.android.ebook.cashier.buying.BillingSupportChecker
import com.talbeza.android.ebook.cashier.buying.BuyingException
import com.talbeza.android.ebook.cashier.buying.BuyingException2
import com.talbeza.android.ebook.cashier.buying.BuyingView
import com.talbeza.android.ebook.cashier.buying.CodedException
import com.talbeza.android.ebook.cashier.buying.PurchaseEventListener
import com.talbeza.android.ebook.cashier.buying.ReceiptErrorCode
import com.talbeza.android.ebook.cashier.buying.ReceiptVerificationException
import com.talbeza.android.ebook.cashier.buying.RetryCallback
import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.cashier.iab.activity.PurchaseFlowActivity
import com.talbeza.android.ebook.cashier.pipeline.StagePair
import com.talbeza.android.ebook.cashier.realm.CashierRealmRepository
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.entities.CountedEntities
import org.jdeferred.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Coins: the product list, billing support, buying through the billing stand-in, restoring, prices. */
@RunWith(RobolectricTestRunner::class)
class CashierTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var billing: IInAppBillingService

    @Before
    fun setUp() {
        // The returned service is kept so tests can buy and list purchases on it directly.
        billing = BillingStandIn.register(app)
        StoreTestSupport.setUp(app)
        CashierApiConfiguration.instance = null
    }

    @Test
    fun coinProductListFetchedAndStored() {
        val realmStore = CashierRealmRepository(createRealmConfiguration(app))
        val stagePair = StagePair(WebCoinProductStore(apiConfiguration, CommonConfig.getPurchaseRepository(app)), realmStore)
        // The then step feeds the web store's product list into the Realm repository, and the
        // assertion below reads it back from Realm.
        await(stagePair.first.getCoinProducts()
            .then(StagePair.StageMapper<CountedEntities<ProductId>, Unit, EbookException, Unit>(stagePair)))

        // The products come back from Realm in this order.
        assertEquals(listOf("coin_100", "coin_500", "coin_1000"), await(realmStore.getCoinProducts()).entities.map { it.productId })
        assertNotNull(CommonConfig.getPurchaseRepository(app).getLastServerTime())
    }

    @Test
    fun billingSupportCheckedThroughTheService() {
        assertTrue(await(BillingSupportChecker(app).checkBillingSupport()))
    }

    @Test
    fun skuPricesRead() {
        // Details come back in the order requested, so details[1] is coin_1000, priced at 1200
        // JPY.
        val details = await(createIabBillingClient(app).fetchProductDetails(listOf("coin_100", "coin_1000")))

        assertEquals(listOf("coin_100", "coin_1000"), details.map { it.productId })
        assertEquals(BigDecimal(1200), details[1].priceAmount)
        assertEquals("JPY", details[1].priceCurrencyCode)
    }

    @Test
    fun unpaidPurchaseEndsWithNothingToConsume() {
        val listener = buy("coin_100")

        // An unpaid purchase ends with loading false, no error and nothing left owned.
        assertEquals(false, listener.loading)
        assertNull(listener.error)
        assertTrue(ownedSkus().isEmpty())
    }

    @Test
    fun paidPurchaseVerifiedThenConsumed() {
        // Marks the purchase made by buy below as paid.
        InAppBillingService.setNextPurchasePaid()
        val listener = buy("coin_500")

        assertNull(listener.error)
        // A verified paid purchase leaves loading true with no error, and the SKU has been
        // consumed.
        assertEquals(true, listener.loading)
        assertTrue(ownedSkus().isEmpty())
    }

    @Test
    fun rejectedReceiptReportedAndConsumed() {
        InAppBillingService.setNextPurchasePaid()
        // The answer's signature is replaced with "forged". Verification fails with UNPROCESSABLE,
        // yet the SKU is still consumed.
        val listener = buy("coin_100") { it.putExtra("INAPP_DATA_SIGNATURE", "forged") }

        assertEquals(ReceiptErrorCode.UNPROCESSABLE, (listener.error as ReceiptVerificationException).errorCode)
        assertEquals(false, listener.loading)
        assertTrue(ownedSkus().isEmpty())
    }

    @Test
    fun unconsumedPurchaseRestoredAtStart() {
        // bought earlier on the store's screen; its result never reached the app
        InAppBillingService.setNextPurchasePaid()
        // The pending intent in the BUY_INTENT extra carries the intent of the store's buy screen.
        val buyIntent = billing.getBuyIntent(3, app.packageName, "coin_1000", "inapp", "payload")
            .getParcelable<PendingIntent>("BUY_INTENT")!!
        // Creating BuyActivity directly completes the purchase on the service side without the
        // app's flow, leaving coin_1000 owned.
        Robolectric.buildActivity(BuyActivity::class.java, shadowOf(buyIntent).savedIntent).create()
        assertEquals(listOf("coin_1000"), ownedSkus())

        val view = Recorder()
        // Starting the purchase manager picks up the owned SKU; the test waits until onComplete
        // has been called.
        createPurchaseManager(app).apply { setView(view); start() }
        waitUntil { view.complete != null }

        assertTrue(view.finished)
        assertEquals(true, view.complete)
        assertTrue(ownedSkus().isEmpty())
    }

    /** Buys a SKU as the store screen does: the app's flow, the store's buy screen, its answer back to the app. */
    private fun buy(sku: String, storeAnswer: (Intent) -> Intent = { it }): Recorder {
        // The product details are fetched first because onPurchaseSuccess takes them.
        val detail = await(createIabBillingClient(app).fetchProductDetails(listOf(sku))).single()
        val listener = Recorder()
        createBuyingManager(app, "client").apply { onFlowEvent(listener); onPurchaseSuccess(detail) }
        // Waits until the flow launches the buy screen, which answerPurchase then answers.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        BillingStandIn.answerPurchase(app, storeAnswer)
        // loading stays null until the flow reports a final loading state.
        waitUntil { listener.loading != null }
        return listener
    }

    /**
     * Lists the SKUs still owned for in-app purchases; null means no continuation token.
     */
    private fun ownedSkus(): List<String> =
        billing.getPurchases(3, app.packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!

    /**
     * Records the purchase flow's callbacks in fields that waitUntil polls. Every error callback
     * stores its exception in the same error field.
     */
    private class Recorder : PurchaseEventListener, BuyingView {
        @Volatile var loading: Boolean? = null
        @Volatile var error: CodedException? = null
        @Volatile var complete: Boolean? = null
        @Volatile var finished = false

        override fun setLoading(isPro: Boolean) { loading = isPro }
        override fun onError(exception: BuyingException) { error = exception }
        /**
         * Answers the retry callback with false at once, both here and on cancel.
         */
        override fun onPurchaseStarted(callback: RetryCallback) = callback.onResult(false)
        override fun onPurchaseFinished(exception: BuyingException2) { error = exception }
        override fun onRestored(exception: ReceiptVerificationException) { error = exception }
        override fun onPurchaseCancelled(callback: RetryCallback) = callback.onResult(false)
        override fun onError(exception: CodedException) { error = exception }
        override fun onComplete(success: Boolean) { complete = success }
        override fun onFinished() { finished = true }
    }
}

