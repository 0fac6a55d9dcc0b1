/*
 * Top-level factories that wire the billing objects together. Each call builds fresh
 * collaborators, so a buying presenter and a restorer share no IabConsumer or ReceiptVerifier, but
 * both reach the server through the single CashierApiConfiguration returned by apiConfiguration.
 */
package com.talbeza.android.ebook.cashier

import android.content.Context
import com.talbeza.android.ebook.cashier.api.CashierApiConfiguration
import com.talbeza.android.ebook.cashier.api.ReceiptVerifier
import com.talbeza.android.ebook.cashier.buying.BuyProductService
import com.talbeza.android.ebook.cashier.buying.BuyingController
import com.talbeza.android.ebook.cashier.buying.CoinBuyingPresenter
import com.talbeza.android.ebook.cashier.buying.IabConsumer
import com.talbeza.android.ebook.cashier.buying.PurchaseCallback
import com.talbeza.android.ebook.cashier.buying.PurchaseConsumer
import com.talbeza.android.ebook.cashier.buying.PurchaseRestorer
import com.talbeza.android.ebook.cashier.iab.IabProductLoader
import com.talbeza.android.ebook.cashier.product.ProductRepository
import com.talbeza.android.ebook.bookshelf.RealmKeyGenerator
import com.talbeza.android.ebook.cashier.realm.CashierRealmConfig
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import io.realm.RealmConfiguration

/**
 * Creates the configuration from ApiClient on first read and stores it in the companion's instance
 * field; later reads return that same object.
 */
val apiConfiguration: CashierApiConfiguration get() {
    if (CashierApiConfiguration.instance == null) {
        CashierApiConfiguration.instance = CashierApiConfiguration(ApiClient.getInstance())
    }
    return CashierApiConfiguration.instance as CashierApiConfiguration
}

fun createIabBillingClient(context: Context): ProductRepository {
    return IabProductLoader(context)
}

fun createBuyingManager(context: Context, developerPayload: String): PurchaseCallback {
    // The developer payload and the device id become bytes through Kotlin's default UTF-8 encoding
    // before reaching BuyProductService, and the purchase repository serves as the
    // ReceiptVerifier's server clock.
    return CoinBuyingPresenter(
        BuyProductService(context, developerPayload.toByteArray(), DeviceIdPrefs.getDeviceId(context).toByteArray()),
        ReceiptVerifier(apiConfiguration, CommonConfig.getPurchaseRepository(context)),
        IabConsumer(context))
}

fun createPurchaseManager(context: Context): BuyingController {
    return PurchaseRestorer(context, IabProductLoader(context),
        PurchaseConsumer(
            ReceiptVerifier(apiConfiguration, CommonConfig.getPurchaseRepository(context)),
            IabConsumer(context)
        ))
}

fun createRealmConfiguration(context: Context): RealmConfiguration {
    // The value passed to buildConfig comes from RealmKeyGenerator, applied to the device id bytes
    // and the common key.
    val deviceId = RealmKeyGenerator.createKey(DeviceIdPrefs.getDeviceId(context).toByteArray(),
        CommonConfig.getCommonKey())
    return CashierRealmConfig.buildConfig(deviceId, context).build()
}
