/*
 * Holds only integer constants: message types 1 to 3 and actions 1 and 2, each set in a nested
 * class that cannot be instantiated. The outer class has no state or methods of its own.
 */
package com.talbeza.android.nfbookreader;

/**
 * 読み込み中の進捗ダイアログを管理するクラスです。
 * ビューはここで定義された種類と操作を使って表示を要求します。
 */
public class ProgressDialogManager {
    /** 表示するメッセージの種類 */
    public static final class MessageType {
        public static final int OPENING = 1;
        public static final int LOADING = 2;
        public static final int NOT_READY = 3;

        private MessageType() {}
    }

    /** ダイアログへの操作 */
    public static final class Action {
        public static final int SHOW = 1;
        public static final int HIDE = 2;

        private Action() {}
    }
}
