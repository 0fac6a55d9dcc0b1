/*
 * Holds the fixed strings and enums used to build analytics events: Japanese category and action
 * labels, the key names of event fields for Google Analytics and for AMA, and three enums that map
 * attributes to those keys. OtherAttribute and CustomDimension each carry a numeric index and turn
 * into AMA key strings through toAmaCode, with several constants sharing one key. Attribute looks
 * up a Google Analytics field by its key string. The class cannot be instantiated and holds no
 * state beyond these constants.
 */
package com.talbeza.android.PUBLUSReaderAnalytics;

import android.support.annotation.Keep;

@Keep
public class GAConstants {

    private GAConstants() {
        // インスタンスを生成させない
    }

    /**
     * Event category values; the Japanese strings are the values themselves, so editing one
     * changes the text every caller passes on.
     */
    public static final String CATEGORY_TABLE_OF_CONTENTS = "目次";
    public static final String CATEGORY_BOOKSHELF = "本棚";
    public static final String CATEGORY_MENU = "メニュー";
    public static final String CATEGORY_STORE = "ストア";
    public static final String CATEGORY_VIEWER = "ビューアー";
    public static final String CATEGORY_CONTENT_SAVE_LOCATION = "コンテンツの保存先";
    public static final String CATEGORY_FONT_SETTING = "フォント設定";

    /**
     * Categories for lifecycle and hardware-key events, kept apart from the screen and feature
     * categories above.
     */
    public static final String CATEGORY_APPLICATION_LIFECYCLE = "アプリケーションのライフサイクル通知";
    public static final String CATEGORY_SCREEN_LIFECYCLE = "画面のライフサイクル通知";
    public static final String CATEGORY_HARDWARE_BUTTON_OPERATION = "ハードウェアボタン操作";

    /**
     * Action values; some share text with a category, e.g. ACTION_BOOKSHELF equals
     * CATEGORY_BOOKSHELF and ACTION_MENU equals CATEGORY_MENU, so a value alone does not tell
     * which field it belongs to.
     */
    public static final String ACTION_DID_FINISH_LAUNCHING = "アプリ起動";
    public static final String ACTION_VISIT_SCREEN = "画面の開始";
    public static final String ACTION_EXIT_SCREEN = "画面の終了";
    public static final String ACTION_BACK_KEY_PRESSED = "戻るボタン";

    public static final String ACTION_SKIP_TUTORIALS = "チュートリアルスキップ";

    public static final String ACTION_BOOKSHELF = "本棚";
    public static final String ACTION_SORT_IN_BOOKSHELF = "本棚での並び替え";

    public static final String ACTION_SHOWING_DOWNLOADED_ONLY = "未ダウンロード表示";
    public static final String ACTION_CHANGE_CONTENT_SAVE_LOCATION = "コンテンツの保存先を変更";
    public static final String ACTION_MENU = "メニュー";
    public static final String ACTION_STORE = "ストア";
    public static final String ACTION_SELECT_TABLE_OF_CONTENTS = "選択";
    public static final String ACTION_SEARCH = "本棚での検索";
    public static final String ACTION_SEARCH_MODE = "検索";
    public static final String ACTION_EDIT_MODE = "編集";
    public static final String ACTION_CATEGORY = "カテゴリ";
    public static final String ACTION_DELETE_IN_BOOKSHELF = "本棚での削除";

    public static final String ACTION_LOGIN = "ログイン";
    public static final String ACTION_MY_PAGE = "マイページ";
    public static final String ACTION_NOTIFICATION_SETTING = "通知設定";

    public static final String ACTION_BUY_THIS_CONTENT_AT_THE_STORE = "購入";
    public static final String ACTION_SAMPLE_THIS_CONTENT = "立ち読み";
    public static final String ACTION_GO_NEXT_CONTENT = "次へ";
    public static final String ACTION_GO_PREVIOUS_CONTENT = "前へ";

    public static final String ACTION_OPEN_THIS_CONTENT = "この本を読む";
    public static final String ACTION_OPEN_PREVIOUS_CONTENT = "前巻を読む";
    public static final String ACTION_OPEN_NEXT_CONTENT = "続きを読む";
    public static final String ACTION_OPEN_THIS_SERIES = "この本のシリーズを開く";
    public static final String ACTION_BUY_THIS_CONTENT_FROM_END_GUIDE = "この本を購入する";
    public static final String ACTION_CLOSE_THIS_CONTENT_FROM_END_GUIDE = "本を閉じる";

    public static final String ACTION_VISIT_VIEWER = "開始";
    public static final String ACTION_EXIT_VIEWER = "終了";
    public static final String ACTION_EXIT_APP = "アプリ切り替え";
    public static final String ACTION_FONT_SETTING = "設定変更";
    public static final String ACTION_SWITCH_VIEW_MODE = "表示切り替え";
    public static final String ACTION_CLOSE_THIS_CONTENT = "閉じる";

    public static final String ACTION_CART = "カート";
    public static final String ACTION_OPEN_WEB_BROWSER = "ブラウザ起動";
    public static final String ACTION_ROTATE = "画面回転";

    /**
     * Package-private, unlike the constants above, so only code in this package can use this
     * variable name and the gesture actions below.
     */
    static final String VARIABLE_PAGE_TRANSLATION = "ページ遷移";

    static final String ACTION_TAP = "タップ";
    static final String ACTION_DOUBLE_TAP = "ダブルタップ";
    static final String ACTION_START_PINCHING = "ピンチイン･アウト開始";
    static final String ACTION_END_PINCHING = "ピンチイン・アウト終了";
    static final String ACTION_SCROLL = "スクロール";
    static final String ACTION_ZOOM = "表示拡縮";

    // ディメンション名を入れる定数群
    public static final String GA_SCREEN = "page_name";
    /**
     * Key names for Google Analytics event fields; Attribute below reuses five of them as its
     * lookup keys.
     */
    public static final String GA_CATEGORY = "event_category";
    public static final String GA_ACTION = "event_action";
    public static final String GA_LABEL = "label";
    public static final String GA_VALUE = "value";
    public static final String GA_CUSTOM_DIMENSIONS = "custom_dimensions";
    public static final String GA_VARIABLE = "variable";
    public static final String GA_IS_ON_RESUME = "isOnResume";

    // 以下 AMA 用
    // 各項目の key の定数群
    public static final String AMA_DATETIME = "event_time";
    /**
     * Top-level AMA keys; the per-attribute keys come from the enums' toAmaCode instead.
     */
    public static final String AMA_USER_ID = "user_tracking_id";
    public static final String AMA_APP_NAME = "app_name";
    public static final String AMA_APP_VERSION ="app_version";
    public static final String AMA_LANG = "lang";
    public static final String AMA_OS = "os";
    public static final String AMA_DEVICE = "device";
    public static final String AMA_SCREEN_RESOLUTION = "screen_resolution";
    public static final String AMA_OTHER_ATTRIBUTES = "other_attributes";

    /**
     * AMA 用の属性 enum
     */
    @Keep
    public enum OtherAttribute {
        /**
         * Indices run 1 to 28 in declaration order with no gaps; a second constructor argument of
         * true marks coordinates, velocities, offsets and TimeOnPage, and the rest use the
         * one-argument constructor, which sets false.
         */
        ContentId(1), // 内部ID
        ContentTitle(2),
        Version(3),
        ContentPageNo(4),
        ContentPageNoTo(5),
        ZoomPositionX1(6, true), // ズーム中
        ZoomPositionY1(7, true), // ズーム中
        ZoomPositionX2(8, true), // ズーム中
        ZoomPositionY2(9, true), // ズーム中
        PositionX1(10, true),
        PositionY1(11, true),
        PositionX2(12, true),
        PositionY2(13, true),

        FlickVelocityX(14, true), // スクロールの速度
        FlickVelocityY(15, true), // スクロールの速度

        OffsetCoordinateX1(16, true), //スクロール量
        OffsetCoordinateY1(17, true), // スクロール量
        OffsetCoordinateX2(18, true), // スクロール量
        OffsetCoordinateY2(19, true), // スクロール量

        CircuitClass(20),
        ScreenDirection(21),

        UrlDomain(22),

        PushNotificationId(23),
        PushNotificationTime(24),

        ContentPageNoFrom(25),

        TimeOnPage(26, true),

        Sample(27),
        ContentFormat(28);


        private int index;

        // 数値・距離・時間等の計測可能な指標の場合はtrue
        private boolean isMetric;

        private OtherAttribute(int index) {
            this.index = index;
            isMetric = false;
        }

        private OtherAttribute(int index, boolean isMetric) {
            this.index = index;
            this.isMetric = isMetric;
        }

        /**
         * Linear scan of CustomDimension.values() returning the first constant whose index
         * matches, e.g. 8 gives NetworkType and 0 gives null, as CustomDimension indices run 1 to
         * 8.
         */
        private static CustomDimension get(int index) {
            CustomDimension[] values = CustomDimension.values();
            for (CustomDimension value : values) {
                if (value.index == index) {
                    return value;
                }
            }

            return null;
        }

        /**
         * True for the constants declared with true, namely positions, velocities, offsets and
         * TimeOnPage; every other constant reports false.
         */
        public final boolean isMetric() {
            return isMetric;
        }

        /*
         * AMA 用の文字列を返す
         */
        public final String toAmaCode() {
            // Zoom, plain and offset coordinates map to the same four keys, e.g. ZoomPositionX1,
            // PositionX1 and OffsetCoordinateX1 all yield position_x1, so the key alone cannot
            // tell them apart.
            switch(this) {
                case ContentId:             return "content_id";
                case ContentTitle:          return "content_title";
                case Version:               return "version";
                case ContentPageNo:         return "content_page_no";
                case ContentPageNoTo:       return "content_page_no_to";
                case ZoomPositionX1:        return "position_x1";
                case ZoomPositionY1:        return "position_y1";
                case ZoomPositionX2:        return "position_x2";
                case ZoomPositionY2:        return "position_y2";
                case PositionX1:            return "position_x1";
                case PositionY1:            return "position_y1";
                case PositionX2:            return "position_x2";
                case PositionY2:            return "position_y2";
                case FlickVelocityX:        return "flick_velocity_x";
                case FlickVelocityY:        return "flick_velocity_y";
                case OffsetCoordinateX1:    return "position_x1";
                case OffsetCoordinateY1:    return "position_y1";
                case OffsetCoordinateX2:    return "position_x2";
                case OffsetCoordinateY2:    return "position_y2";
                case CircuitClass:          return "circuit_class";
                case ScreenDirection:       return "screen_direction";
                case UrlDomain:             return "url_domain";
                case PushNotificationId:    return "push_notification_id";
                case PushNotificationTime:  return "push_notification_time";
                case ContentPageNoFrom:     return "content_page_no_from";
                case TimeOnPage:            return "time_on_page";
                case Sample:                return "sample";
                case ContentFormat:         return "format";
                // Every constant has a case, so this throws, with the constant's name as message,
                // only if a constant is added without one.
                default:
                    throw new UnsupportedOperationException(this.name());
            }
        }
    }

    /**
     * カスタムディメンションの enum
     */
    @Keep
    public enum CustomDimension {
        /**
         * Indices 1 to 8 in declaration order; toCustomDimensionInt returns them unchanged, so
         * renumbering changes what callers receive.
         */
        NotificationId(1),             // お知らせID
        NotificationOpenDateTime(2),   // お知らせ利用日時
        ContentId(3),                  // コンテンツID
        ContentVersion(4),             // コンテンツバージョン
        PageToTranslate(5),            // 遷移先のページ
        ScreenOrientation(6),          // 画面向き
        ContentTitle(7),               // コンテンツタイトル
        NetworkType(8);                // ネットワークのタイプ


        private int index;

        private CustomDimension(int index) {
            this.index = index;
        }

        /**
         * Linear scan returning the first constant with the given index, e.g. 3 gives ContentId
         * and 0 or 9 gives null.
         */
        private static CustomDimension get(int index) {
            CustomDimension[] values = CustomDimension.values();
            for (CustomDimension value : values) {
                if (value.index == index) {
                    return value;
                }
            }

            return null;
        }

        /**
         * Constant false: no custom dimension counts as a measurable value, unlike some
         * OtherAttribute constants.
         */
        public final boolean isMetric() {
            return false;
        }

        /**
         * AMA 用の文字列を返す
         */
        public final String toAmaCode() {
            // Keys overlap with OtherAttribute codes, e.g. NotificationId and
            // OtherAttribute.PushNotificationId both give push_notification_id and NetworkType
            // matches CircuitClass, so the same AMA key can come from either enum.
            switch(this) {
                case NotificationId:            return "push_notification_id";
                case NotificationOpenDateTime:  return "push_notification_time";
                case ContentId:                 return "content_id";
                case ContentVersion:            return "version";
                case PageToTranslate:           return "content_page_no_to";
                case ScreenOrientation:         return "screen_direction";
                case ContentTitle:              return "content_title";
                case NetworkType:               return "circuit_class";
                // Every constant has a case, so this throws only for a constant added without one.
                default:
                    throw new UnsupportedOperationException(this.name());
            }
        }

        public final int toCustomDimensionInt() {
            return index;
        }
    }

    /**
     * GoogleAnalytics で使われる attribute
     *
     */
    @Keep
    public enum Attribute {
        /**
         * Each constant carries one of the GA field keys above; Label and Value use the plain keys
         * label and value.
         */
        Category(GA_CATEGORY),
        Action(GA_ACTION),
        Label(GA_LABEL),
        Value(GA_VALUE),
        Variable(GA_VARIABLE);

        public String key;


        Attribute(String key) {
            this.key = key;
        }

        // enum名ではなく、文字列比較
        public static Attribute get(String key) {
            // Matches on the key string, not the enum name: get("event_action") returns Action
            // while get("Action") returns null, as does a null key, since the null check fails
            // before equals is called.
            Attribute[] values = Attribute.values();
            for (Attribute value : values) {
                if (key != null && key.equals(value.key)) {
                    return value;
                }
            }

            return null;
        }
    }
}
