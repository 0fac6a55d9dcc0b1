package com.talbeza.android.sh_jojo.bookshelf.activity

import java.util.Date

/**
 * 同梱レンタル内コンテンツの属性
 */
internal data class BundleRentalContentAttributes(
  /**
   * レンタル期限があるかどうか
   */
  val isRental: Boolean,
  /**
   * 期限切れかどうか
   */
  val hasExpired: Boolean,
  /**
   * 有効期限
   */
  val expirationDate: Date?
)
