/*
 * Subclasses Puree's configuration builder so that each log class can be paired with an analytics
 * sink in a fluent chain. Each register overload calls the inherited register and returns this
 * builder. This lets ReaderAnalytics.getConfigurationBuilder chain its registrations before the
 * result is built and passed to Puree.initialize.
 */
package com.talbeza.android.PUBLUSReaderAnalytics;

import android.content.Context;
import android.support.annotation.Keep;

import com.talbeza.android.PUBLUSReaderAnalytics.sink.AnalyticsSink;
import com.talbeza.android.PUBLUSReaderAnalytics.sink.AnalyticsSinkBase;
import com.cookpad.puree.PureeConfiguration;
import com.cookpad.puree.PureeLog;

/**
 * リーダアプリで分析対象とするログの種別の登録を行うためのクラスです。
 * 本クラス自身の処理は{@link PureeConfiguration.Builder}をそのまま利用します。
 * <p/>
 * アプリ実装担当者は本クラスを用いて分析対象ログのクラスと出力先の組み合わせを登録します。
 */
@Keep
public class ReaderAnalyticsConfiguration {
    /**
     * Puree提供のBuilderを継承して実装したもの。 基本的な挙動は継承元のBuilderと同じ
     */
    @Keep
    public static class Builder extends PureeConfiguration.Builder {
        /**
         * 本クラスを利用して設定を行う場合は必ず呼び出して下さい。
         *
         * @param context Pureeの機能を提供するアプリケーションのコンテキスト
         */
        public Builder(Context context) {
            super(context);
        }

        /**
         * ログデータのKeyとvalueセットに応じたAnalyticsSinkを登録します。
         *
         * @param logType      分析対象とするログデータのKey
         * @param analyticsSink 分析対象とするログデータのvalueおよび各分析ツールの要求フォーマットに応じたAnalyticsSinkのインスタンス
         */
        public Builder register(Class<? extends PureeLog> logType, AnalyticsSink analyticsSink) {
            // There are two overloads, one accepting AnalyticsSink and one AnalyticsSinkBase. Each
            // returns this builder's own type, so chained calls keep access to both overloads.
            super.register(logType, analyticsSink);
            return this;
        }

        /**
         * ログデータのKeyとvalueセットに応じたAnalyticsSinkBaseを登録します。
         *
         * @param logType      分析対象とするログデータのKey
         * @param analyticsSink 分析対象とするログデータのvalueおよび各分析ツールの要求フォーマットに応じたAnalyticsSinkBaseのインスタンス
         */
        public Builder register(Class<? extends PureeLog> logType, AnalyticsSinkBase analyticsSink) {
            super.register(logType, analyticsSink);
            return this;
        }
    }
}
