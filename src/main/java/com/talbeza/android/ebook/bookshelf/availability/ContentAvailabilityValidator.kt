/*
 * Decides whether a licensed content may be opened by reading three stored times from the
 * repository and testing them, along with the expiry date, against two thresholds in a fixed
 * order.
 */
package com.talbeza.android.ebook.bookshelf.availability

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.sync.ApiConfig
import java.util.Date
import kotlin.math.abs

/**
 * コンテンツの有効性を判定するクラス
 */
data class ContentAvailabilityValidator(
  // サーバーなどから時刻を取得するためのリポジトリ
  private val drmRepository: ApiConfig,
  // validate を実行する時刻
  private val currentTime: Date,
  // コンテンツのライセンス有効期限
  private val expirationDate: Date,
  // デバイス時刻とサーバー時刻に許容する乖離
  private val deviceTimeGapThreshold: Long,
  // 最後にオンラインに接続してから許容する期間
  private val offlineTimeThreshold: Long,
) {
  /**
   * Any exception from the repository other than BaseException is wrapped in one, so callers only
   * need to handle BaseException.
   */
  @Throws(BaseException::class)
  fun validate(): ContentAvailabilityResult {
    var serverTime: Date?
    var lastClosedTime: Date?
    var lastOnlineTime: Date?
    try {
      serverTime = drmRepository.getLastServerTime()
      lastClosedTime = drmRepository.getLastClosedDeviceTime()
      lastOnlineTime = drmRepository.getLastConnectedDeviceTime()
    } catch (e: BaseException) {
      throw e
    } catch (e: Throwable) {
      throw BaseException(e)
    }
    // The first true branch wins, so expiry is reported even when the stored times are missing.
    // Thresholds are compared with Date.time differences, so they are in milliseconds. For
    // example, server time 10:00:00 and last online 09:58:00 give a gap of 120000, which fails a
    // threshold of 60000. A null server or online time also fails the gap check.
    return when {
      // ライセンス期限切れをチェック
      currentTime > expirationDate -> ContentAvailabilityResult.CONTENT_IS_EXPIRED
      // サーバー時刻と最終オンライン時刻の乖離をチェック
      serverTime == null || lastOnlineTime == null || abs(serverTime.time - lastOnlineTime.time) >= deviceTimeGapThreshold -> ContentAvailabilityResult.INVALID_DEVICE_TIME_GAP
      // 最後にオンラインに接続してからの経過時間をチェック
      lastOnlineTime == null || currentTime.time - lastOnlineTime.time >= offlineTimeThreshold -> ContentAvailabilityResult.INVALID_OFFLINE_TIME
      // 最終終了時刻が現在時刻より後になっていないかをチェック
      lastClosedTime != null && lastClosedTime > currentTime -> ContentAvailabilityResult.INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME
      else -> ContentAvailabilityResult.AVAILABLE
    }
  }
}
