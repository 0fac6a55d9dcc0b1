/*
 * An immutable value: page number, serializable reference and caption, all set once by the
 * constructor without checks.
 */
package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * 見出し付きのページ参照です。
 */
public final class CaptionedPageReference {
    public final int pageNo;
    public final Serializable reference;
    public final String caption;

    public CaptionedPageReference(int pageNo, Serializable reference, String caption) {
        this.pageNo = pageNo;
        this.reference = reference;
        this.caption = caption;
    }
}
