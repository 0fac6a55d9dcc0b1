package com.talbeza.android.nfbookreader;

/**
 * 読書位置等の記録情報
 */
public final class RecordInfo {
    /** 本のパス */
    public String path;
    /** 読書位置 */
    public int    pageIndex;
    /** タイトル */
    public String title;
}
