/*
 * Collects app settings as mutable static fields that other classes read, such as the scroll
 * indicator drawables and the minimum dynamic scale that BookPageView uses.
 * contentProviderAuthority is built from packageName when the class initialises, so later changes
 * to packageName do not reach it.
 */
package com.talbeza.android.nfbookreader;

import com.talbeza.android.sh_jojo.R;

// 設定情報をまとめたクラス
public final class Config {

    /**
     * パッケージ名を定義
     */
    public static String packageName = "com.talbeza.android.sh_jojo";

    /**
     * ocfcontentproviderのＡＰＩを定義
     */
    public static String contentProviderAuthority = packageName + ".ocfcontentprovider";

    /**
     * 動的に変更できる拡大縮小率の最小値を定義
     */
    public static float minDynamicScale = 0.0f;

    /**
     * 縦方向の閲覧ナビゲーションアイコンを定義
     */
    public static int verticalScrollIconRes = R.drawable.viewer_scroll_v_a;

    /**
     * 横方向の閲覧ナビゲーションアイコンを定義
     */
    public static int horizontalScrollIconRes = R.drawable.viewer_scroll_h_a;

    public static boolean featureFlag1 = true;

    public static boolean featureFlag2 = true;

    public static boolean featureFlag3 = true;

    public static boolean featureFlag4 = true;

    public static boolean featureFlag5 = true;

    public static boolean featureFlag6 = false;

    public static String appTitle = "Epub Viewer";

    /**
     * ログ出力の設定。エラーのみ出力する
     */
    public static boolean errorLogEnabled = true;

    public static boolean startLogEnabled = false;

    public static boolean timingLogEnabled = false;

    public static boolean detailLogEnabled = false;

    
    
    /**
     * Runs from 1 down to 0.5, largest first; final fixes the array reference, but its slots can
     * still be reassigned.
     */
    public static final float zoomScales[] = {1, 0.866f, 0.707f, 0.5f};
}
