package com.talbeza.android.nfbookreader.render;

/** Single page descriptor for PageProvider. */
public final class PageInfo {
    /** Number of page within section. */
    public final int spreadIndex;

    /** First page index in section. */
    public final int firstIndex;

    /** 最後のページ番号. */
    public final int lastIndex;

    /** ページの画像. */
    public final PageTile page;

    /** 表示範囲. */
    public final PageLayoutInfo layout;

    /** 内部で使用する情報. */
    public final Object data;

    /**
     * Built only from a PageInfoBuilder. A null page image throws NullPointerException, and the
     * other fields are copied unchecked.
     */
    PageInfo(PageInfoBuilder builder) {
        if (builder.page == null) throw new NullPointerException();
        this.page = builder.page;
        this.firstIndex = builder.firstIndex;
        this.lastIndex = builder.lastIndex;
        this.spreadIndex = builder.spreadIndex;
        this.data = builder.data;
        this.layout = builder.layout;
    }

    public final boolean contains(int index) {
        // Inclusive at both ends: first 3 and last 5 contain 3, 4 and 5. If lastIndex is below
        // firstIndex, nothing matches.
        return firstIndex <= index && index <= lastIndex;
    }

    public static final class PageInfoBuilder {
        public int spreadIndex;
        public int firstIndex;
        public int lastIndex;
        public Object data;
        public PageLayoutInfo layout;
        public PageTile page;
    }
}
