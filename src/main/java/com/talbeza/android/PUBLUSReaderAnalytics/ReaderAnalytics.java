/*
 * Routes reader analytics logs through Puree to Google Analytics and Amazon Mobile Analytics
 * sinks, and keeps all of its state in static fields. initialize builds the Puree configuration
 * and captures DeviceInfo; by default the configuration comes from getConfigurationBuilder, which
 * pairs each log class with its sinks. send and sendViewerEvent then hand logs to Puree and throw
 * IllegalStateException if Puree was never initialized. The listener from getPageAnalyticsListener
 * turns viewer gestures and page changes into EventLog records and passes them to sendViewerEvent.
 * sendViewerEvent drops them unless setContentInfo has supplied the content id, version and FQDN,
 * and otherwise stamps those values onto each event.
 */
package com.talbeza.android.PUBLUSReaderAnalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.Display;
import android.view.WindowManager;

import com.talbeza.android.PUBLUSReaderAnalytics.sink.AmazonScreenStateSink;
import com.talbeza.android.PUBLUSReaderAnalytics.sink.AmazonUxEventSink;
import com.talbeza.android.PUBLUSReaderAnalytics.sink.GoogleScreenSink;
import com.talbeza.android.PUBLUSReaderAnalytics.sink.GoogleUxEventSink;
import com.talbeza.android.PUBLUSReaderAnalytics.log.CustomVelocityLog;
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog;
import com.talbeza.android.PUBLUSReaderAnalytics.log.LogRecord;
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog;
import com.talbeza.android.PUBLUSReaderAnalytics.log.ViewerEventLog;
import com.talbeza.android.nfbookreader.PageView;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.cookpad.puree.Puree;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

@Keep
public class ReaderAnalytics {
    /**
     * User id as last given to setUserId; getUserId reads it back only while no Google tracker is
     * set.
     */
    private static String userId = null;
    /**
     * Google tracker; while non-null, getUserId reads the user id from its "&uid" field instead of
     * the static field.
     */
    private static Tracker googleAnalyticsTracker = null;
    private static MobileAnalyticsManager amazonMobileAnalyticsManager = null;

    /**
     * Null until initialize runs, so getDeviceInfo returns null before that.
     */
    private static DeviceInfo deviceInfo = null;
    /**
     * Current content info: all three fields must be non-null for sendViewerEvent to send
     * anything, and they are set together by setContentInfo and cleared together by
     * clearContentInfo.
     */
    private static Long currentContentId = null;
    private static Integer currentContentVersion = null;
    private static String currentFqdn = null;

    private ReaderAnalytics() {
        // ユーティリティクラスなのでコンストラクタは隠蔽
    }

    /**
     * Resets all three content fields, so sendViewerEvent returns false for every later viewer
     * event until setContentInfo is called again.
     */
    public static void clearContentInfo() {
        currentContentId = null;
        currentContentVersion = null;
        currentFqdn = null;
    }

    /**
     * Amazon Mobile Analytics 用の tracker を取得します。
     */
    public static MobileAnalyticsManager getAmazonMobileAnalyticsManager() {
        return amazonMobileAnalyticsManager;
    }

    /**
     * EventLog, ScreenLog and CustomVelocityLog are each registered with one Google sink and one
     * Amazon sink, while ViewerEventLog is registered only with the Amazon event sink. Callers can
     * add more registrations to the returned builder before passing it to initialize(Context,
     * Builder).
     */
    public static ReaderAnalyticsConfiguration.Builder getConfigurationBuilder(final Context context) {
        return new ReaderAnalyticsConfiguration.Builder(context)
                .register(EventLog.class, new GoogleUxEventSink())
                .register(ScreenLog.class, new GoogleScreenSink())
                .register(CustomVelocityLog.class, new GoogleUxEventSink())
                .register(EventLog.class, new AmazonUxEventSink())
                .register(ScreenLog.class, new AmazonScreenStateSink())
                .register(CustomVelocityLog.class, new AmazonUxEventSink())
                .register(ViewerEventLog.class, new AmazonUxEventSink());
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Google Analytics 用の tracker を取得します。
     * <p/>
     * {@link #setTracker(Tracker)} で指定されたものが返却されます。
     */
    public static Tracker getGoogleAnalyticsTracker() {
        return googleAnalyticsTracker;
    }

    /**
     * Builds a listener bound to one PageView and one title. Every event it emits uses the viewer
     * category and goes through sendViewerEvent, so nothing is recorded unless content info has
     * been set. contentFormatValue is sent as its decimal string.
     */
    public static PageView.PageAnalyticsListener getPageAnalyticsListener(final PageView pageView, final String title,
                                                                          final boolean isFullContent, final int contentFormatValue) {
        return new PageView.PageAnalyticsListener() {
            private String screenName = "A-04-002 ビューアー";
            // Inverted flag: full content gives "false", and a sample gives "true".
            private String sample = isFullContent ? "false" : "true";
            private String contentFormat = String.valueOf(contentFormatValue);

            // Maps the view's actual page index to the content page number; Integer.MIN_VALUE
            // marks a null page, which the callbacks below check for.
            private int convertToPageNo(int actualPageNo) {
                return pageView.convertToPageNo(actualPageNo);
            }

            @Override
            public final void onPageStatsReported(int fromActualPageNo, int toActualPageNo, int time) {
                // Example: moving from an actual page that maps to 5 onto a null page yields label
                // "5", a destination dimension of "-1" and a value equal to time. A move that
                // starts on a null page is never sent.
                int fromPageNo = convertToPageNo(fromActualPageNo);
                int toPageNo = convertToPageNo(toActualPageNo);
                if (fromPageNo == Integer.MIN_VALUE) {
                    DebugLogger.debugPrint(
                            "skip tracking on page changed from null page %d to %d", fromActualPageNo, toActualPageNo);
                } else {
                    if (toPageNo == Integer.MIN_VALUE) {
                        toPageNo = -1; // 遷移先が null ページの場合は -1 を入れる
                    }

                    // Built as a CustomVelocityLog so that sendViewerEvent stamps it in place
                    // rather than wrapping it in a ViewerEventLog.
                    EventLog.Builder builder = new CustomVelocityLog.Builder()
                            .setScreenName(screenName)
                            .setCategory("ビューアー")
                            .setVariable("ページ遷移")
                            .setLabel(String.valueOf(fromPageNo))
                            .setValue((long) time);
                    // The destination page and the title go into custom dimensions, while sample
                    // and format go into other attributes.
                    Map<GAConstants.CustomDimension, String> map = new HashMap<>();
                    map.put(GAConstants.CustomDimension.PageToTranslate, String.valueOf(toPageNo));
                    map.put(GAConstants.CustomDimension.ContentTitle, title);
                    builder.setCustomDimensions(map);
                    Map<GAConstants.OtherAttribute, String> otherMap = new HashMap<>();
                    otherMap.put(GAConstants.OtherAttribute.Sample, sample);
                    otherMap.put(GAConstants.OtherAttribute.ContentFormat, contentFormat);
                    builder.setOtherAttributes(otherMap);

                    ReaderAnalytics.sendViewerEvent(builder.build());
                }
            }

            @Override
            public final void onPointerDown(PointF position) {
                // Records the touch-down point under the tap action.
                Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                map.put(GAConstants.OtherAttribute.ContentTitle, title);
                map.put(GAConstants.OtherAttribute.PositionX1, String.valueOf(position.x)); // 座標X1
                map.put(GAConstants.OtherAttribute.PositionY1, String.valueOf(position.y)); // 座標Y1

                ReaderAnalytics.sendViewerEvent(
                        new EventLog.Builder()
                                .setScreenName(screenName)
                                .setCategory("ビューアー")
                                .setAction("タップ")
                                .setOtherAttributes(map)
                                .build());
            }

            @Override
            public final void onDragged(PointF downPoint, PointF movePoint) {
                // Records the down point as X1/Y1 and the current point as X2/Y2 under the
                // pinch-start action.
                Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                map.put(GAConstants.OtherAttribute.ContentTitle, title);
                map.put(GAConstants.OtherAttribute.OffsetCoordinateX1, String.valueOf(downPoint.x)); // オフセット座標X1
                map.put(GAConstants.OtherAttribute.OffsetCoordinateY1, String.valueOf(downPoint.y)); // オフセット座標Y1
                map.put(GAConstants.OtherAttribute.OffsetCoordinateX2, String.valueOf(movePoint.x)); // オフセット座標X2
                map.put(GAConstants.OtherAttribute.OffsetCoordinateY2, String.valueOf(movePoint.y)); // オフセット座標Y2

                ReaderAnalytics.sendViewerEvent(
                        new EventLog.Builder()
                                .setScreenName(screenName)
                                .setCategory("ビューアー")
                                .setAction("ピンチイン\uff65アウト開始")
                                .setOtherAttributes(map)
                                .build());
            }

            @Override
            public final void onPageRectsChanged(PageView.PageAnalyticsListener.PageRect[] zoomRects) {
                // Sends one event per rectangle; a rectangle on a null page is skipped without
                // stopping the others.
                if (zoomRects.length > 0) {
                    for (PageView.PageAnalyticsListener.PageRect zoomRect : zoomRects) {
                        RectF rectF = zoomRect.bounds;
                        int pageNo = convertToPageNo(zoomRect.pageNo);
                        if (pageNo == Integer.MIN_VALUE) {
                            // null ページなのでログは送らない
                            DebugLogger.debugPrint("skip tracking on page zoomed null page %d", zoomRect.pageNo);
                        } else {
                            Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                            map.put(GAConstants.OtherAttribute.ContentPageNo, String.valueOf(pageNo)); // コンテンツページ番号
                            map.put(GAConstants.OtherAttribute.ContentTitle, title);
                            // The left and top bounds are logged as the first corner, and the
                            // right and bottom bounds as the second.
                            map.put(GAConstants.OtherAttribute.PositionX1, String.valueOf(rectF.left)); // 座標X1
                            map.put(GAConstants.OtherAttribute.PositionY1, String.valueOf(rectF.top)); // 座標Y1
                            map.put(GAConstants.OtherAttribute.PositionX2, String.valueOf(rectF.right)); // 座標X2
                            map.put(GAConstants.OtherAttribute.PositionY2, String.valueOf(rectF.bottom)); // 座標Y2
                            map.put(GAConstants.OtherAttribute.Sample, sample);
                            map.put(GAConstants.OtherAttribute.ContentFormat, contentFormat);

                            ReaderAnalytics.sendViewerEvent(
                                    new EventLog.Builder()
                                            .setScreenName(screenName)
                                            .setCategory("ビューアー")
                                            .setAction("表示拡縮")
                                            .setOtherAttributes(map)
                                            .build());
                        }
                    }
                }
            }

            @Override
            public final void onPointerUp(PointF position) {
                // Same payload shape as onPointerDown, but logged under the double-tap action.
                Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                map.put(GAConstants.OtherAttribute.ContentTitle, title);
                map.put(GAConstants.OtherAttribute.PositionX1, String.valueOf(position.x)); // 座標X1
                map.put(GAConstants.OtherAttribute.PositionY1, String.valueOf(position.y)); // 座標Y1

                ReaderAnalytics.sendViewerEvent(
                        new EventLog.Builder()
                                .setScreenName(screenName)
                                .setCategory("ビューアー")
                                .setAction("ダブルタップ")
                                .setOtherAttributes(map)
                                .build());
            }

            @Override
            public final void onFlung(PointF downPoint, PointF movePoint) {
                // Same payload as onDragged, but logged under the pinch-end action.
                Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                map.put(GAConstants.OtherAttribute.ContentTitle, title);
                map.put(GAConstants.OtherAttribute.OffsetCoordinateX1, String.valueOf(downPoint.x)); // オフセット座標X1
                map.put(GAConstants.OtherAttribute.OffsetCoordinateY1, String.valueOf(downPoint.y)); // オフセット座標Y1
                map.put(GAConstants.OtherAttribute.OffsetCoordinateX2, String.valueOf(movePoint.x)); // オフセット座標X2
                map.put(GAConstants.OtherAttribute.OffsetCoordinateY2, String.valueOf(movePoint.y)); // オフセット座標Y2

                ReaderAnalytics.sendViewerEvent(
                        new EventLog.Builder()
                                .setScreenName(screenName)
                                .setCategory("ビューアー")
                                .setAction("ピンチイン\u30fbアウト終了")
                                .setOtherAttributes(map)
                                .build());
            }

            @Override
            public final void onHighlightRectsChanged(PageView.PageAnalyticsListener.PageRect[] highlightRects) {
                if (highlightRects.length > 0) {
                    // Like onPageRectsChanged, this sends one scroll event per rectangle on a
                    // non-null page, but the bounds go into the zoom-position attributes and
                    // sample and format are not added.
                    for (PageView.PageAnalyticsListener.PageRect highlightRect : highlightRects) {
                        RectF rectF = highlightRect.bounds;
                        int pageNo = convertToPageNo(highlightRect.pageNo);
                        if (pageNo == Integer.MIN_VALUE) {
                            // null ページなのでログは送らない
                            DebugLogger.debugPrint("skip tracking on page scrolled null page %d", highlightRect.pageNo);
                        } else {
                            Map<GAConstants.OtherAttribute, String> map = new HashMap<>();
                            map.put(GAConstants.OtherAttribute.ContentPageNo, String.valueOf(pageNo)); // コンテンツページ番号
                            map.put(GAConstants.OtherAttribute.ContentTitle, title);
                            map.put(GAConstants.OtherAttribute.ZoomPositionX1, String.valueOf(rectF.left)); // ズーム座標X1
                            map.put(GAConstants.OtherAttribute.ZoomPositionY1, String.valueOf(rectF.top)); // ズーム座標Y1
                            map.put(GAConstants.OtherAttribute.ZoomPositionX2, String.valueOf(rectF.right)); // ズーム座標X2
                            map.put(GAConstants.OtherAttribute.ZoomPositionY2, String.valueOf(rectF.bottom)); // ズーム座標Y2

                            ReaderAnalytics.sendViewerEvent(
                                    new EventLog.Builder()
                                            .setScreenName(screenName)
                                            .setCategory("ビューアー")
                                            .setAction("スクロール")
                                            .setOtherAttributes(map)
                                            .build());
                        }
                    }
                }
            }
        };
    }

    /**
     * {@link #setUserId(String)} で指定されたユーザー ID を取得します。
     * <p/>
     * <p>{@link Tracker} が指定されている場合は {@link Tracker} 経由で取得します。</p>
     */
    public static String getUserId() {
        // With a Google tracker set, the value is read from the tracker and not from the static
        // field, so an id set before setTracker(Tracker) was called is not pushed into that
        // tracker.
        return googleAnalyticsTracker != null ? googleAnalyticsTracker.get("&uid") : userId;
    }

    /**
     * Reader Analytics で Puree を初期化する
     */
    public static void initialize(Context context) {
        // 分析対象のログを Puree に登録
        ReaderAnalyticsConfiguration.Builder builder = getConfigurationBuilder(context);

        // Default path, using the standard sink registrations from getConfigurationBuilder.
        initialize(context, builder);
    }

    public static void initialize(Context context, ReaderAnalyticsConfiguration.Builder builder) {
        DebugLogger.debugPrint("ReaderAnalytics initialized.");
        // Puree is initialized first, then DeviceInfo is captured; DeviceInfo is replaced on each
        // call.
        Puree.initialize(builder.build());
        deviceInfo = new DeviceInfo(context);
    }

    /**
     * 以後のトラッキングのためにユーザー ID を指定します。
     * Google Analytics については {@link #setTracker(Tracker)} で tracker を指定済みの場合は {@link Tracker} 経由でユーザー ID を設定します。
     * Amazon Mobile Analytics については常に ユーザー ID を変数 {@link #userId} に格納します。
     *
     * @param id ユーザー ID
     */
    public static void setUserId(String id) {
        // The field is always updated, but the Google tracker is updated only if it was set
        // beforehand, so call setTracker(Tracker) first.
        userId = id;
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.set("&uid", userId);
        }
    }

    /**
     * 以後のトラッキングのために tracker を指定します。
     * Amazon Mobile Analytics 用の tracker を保持します。
     *
     * @param tracker Amazon Mobile Analytics 用の tracker
     */
    public static void setTracker(MobileAnalyticsManager tracker) {
        // Stored as given; passing null clears it.
        amazonMobileAnalyticsManager = tracker;
    }

    /**
     * 以後のトラッキングのために tracker を指定します。
     * Google Analytics 用の tracker を保持します。
     *
     * @param tracker Google Analytics 用の tracker
     */
    public static void setTracker(Tracker tracker) {
        // Replacing the tracker does not copy the current user id into it; call setUserId
        // afterwards if the new tracker needs the id.
        googleAnalyticsTracker = tracker;
    }

    /**
     * ログを Puree に送る。
     * 事前に {@link #initialize(Context)} を呼び出しておく必要あり。
     *
     * @param log Puree の {@link LogRecord} を継承したログ本体。
     */
    public static void send(LogRecord log) {
        try {
            DebugLogger.debugPrint("send", log.inspect());
            Puree.send(log);
        } catch (Puree.NotInitializedException e) {
            // Rethrows Puree's not-initialized failure as an IllegalStateException with no
            // message, which signals that initialize was not called.
            throw new IllegalStateException();
        }
    }

    /**
     * ビューアーのイベントに現在のコンテンツ情報を付けて送る
     */
    public static boolean sendViewerEvent(EventLog log) {
        // Returns false without sending when any content field is unset, for example after
        // clearContentInfo or before the first setContentInfo.
        if ((currentContentId == null) || (currentContentVersion == null) || (currentFqdn == null)) {
            DebugLogger.debugPrint(
                    "should set current content info for tracking viewer event! ReaderAnalytics.setContentInfo(id, version, fqdn)");
            return false;
        }

        // Events of any other category are not sent here and yield false; use send for those.
        if ("ビューアー".equals(log.getCategory())) {
            // ビューアーのイベントの場合はコンテンツIDとコンテンツVersionを追加
            EventLog viewerEventLog;
            // A CustomVelocityLog is stamped in place, so the caller's object gains the content
            // fields. Any other EventLog is wrapped in a ViewerEventLog, and the wrapper is what
            // gets stamped and sent.
            if (log instanceof CustomVelocityLog) {
                // CustomVelocityLogの場合はそのまま使う
                viewerEventLog = log;
            } else {
                // 通常の場合は新しくラッパを作成してソースの参照を渡す
                viewerEventLog = new ViewerEventLog(log);
            }

            if (null == viewerEventLog.customDimensions)
            // カスタム定義がnullの場合に初期化
            {
                viewerEventLog.customDimensions = new HashMap<>();
            }
            // The content id and version become custom dimensions, overwriting any existing
            // entries under these keys.
            viewerEventLog.customDimensions.put(GAConstants.CustomDimension.ContentId, currentContentId.toString());
            viewerEventLog.customDimensions.put(GAConstants.CustomDimension.ContentVersion, currentContentVersion.toString());

            if (null == viewerEventLog.otherAttributes)
            // その他項目がnullの場合に初期化
            {
                viewerEventLog.otherAttributes = new HashMap<>();
            }
            //　URL(ドメイン）はその他項目に含める
            viewerEventLog.otherAttributes.put(GAConstants.OtherAttribute.UrlDomain, currentFqdn);

            try {
                // The debug output shows the original log, not the stamped one.
                DebugLogger.debugPrint("sendViewerEvent", log.inspect());
                Puree.send(viewerEventLog);
            } catch (Puree.NotInitializedException e) {
                throw new IllegalStateException();
            }
            // True means the event was handed to Puree, not that any sink delivered it.
            return true;
        }
        return false;
    }

    /**
     * All three values are needed for viewer events; a null FQDN leaves sendViewerEvent returning
     * false.
     */
    public static void setContentInfo(long contentId, int contentVersion, String FQDN) {
        currentContentId = contentId;
        currentContentVersion = contentVersion;
        currentFqdn = FQDN;
    }

    /**
     * ログ送信に使うデバイス情報です。
     * {@link ReaderAnalytics#initialize(Context, ReaderAnalyticsConfiguration.Builder)} で生成されます。
     */
    @Keep
    public static class DeviceInfo {
        /**
         * Read from the system resources when DeviceInfo is built, so it reflects the system
         * locale at initialize time and not later changes.
         */
        public String lang = Resources.getSystem().getConfiguration().locale.toString(); // 表示言語('ja'など)
        public String appName; // アプリケーション名
        public String appVersionName; // アプリケーションバージョン名
        public String osAndVersion; // OS とバージョン名
        public String deviceModel; // デバイス型式名
        public String screenResolution; // 画面解像度

        /**
         * Captures every value once: package name, version name, OS release, model and the full
         * display size.
         */
        DeviceInfo(Context context) {
            this.appName = context.getPackageName();
            this.appVersionName = getVersionName(context);
            this.osAndVersion = "Android " + Build.VERSION.RELEASE;
            this.deviceModel = Build.MODEL;
            this.screenResolution = format(getRealSize(context));
        }

        /**
         * Example: a 1080 by 1920 display gives "1080x1920".
         */
        private String format(Point point) {
            return point.x + "x" + point.y;
        }

        /**
         * getRealSize reports the whole display, including areas taken by system decorations.
         */
        private Point getRealSize(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            return point;
        }

        /**
         * Returns "" when the package manager cannot find the app's own package.
         */
        private String getVersionName(final Context context) {
            String versionName = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // nop
            }
            return versionName;
        }
    }
}
