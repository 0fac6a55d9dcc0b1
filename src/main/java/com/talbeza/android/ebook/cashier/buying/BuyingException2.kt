/*
 * Exception carrying a BuyingErrorCode; CoinBuyingPresenter builds it from failed consume codes.
 */
package com.talbeza.android.ebook.cashier.buying

class BuyingException2(val errorCode: BuyingErrorCode, cause: Throwable)
    : CodedException(errorCode, cause)
