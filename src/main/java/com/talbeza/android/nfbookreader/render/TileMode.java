package com.talbeza.android.nfbookreader.render;

/**
 * 描画モード
 */
public enum TileMode {
    /**
     * ページ単位で描画を行います。
     */
    PLAIN,

    /**
     * タイル単位で描画を行います。
     */
    TILED
}
