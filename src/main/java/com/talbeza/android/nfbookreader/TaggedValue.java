/*
 * Immutable holder filled by one of two constructors: the String form sets text and leaves data
 * null, and the Serializable form does the reverse. Both set code to the same constant. A null
 * argument leaves text and data both null.
 */
package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * String値又はSerializableなオブジェクトへの参照を保持する値
 */
public final class TaggedValue {
    /**
     * Stringタイプの場合のみ有効
     */
    public final String       text;

    /** 数値(常にInteger.MIN_VALUE) */
    public final int          code;

    /**
     * Serializableタイプの場合のみ有効
     */
    public final Serializable data;

    /**
     * @param text String値
     */
    public TaggedValue(String text) {
        this.text = text;
        this.code = Integer.MIN_VALUE;
        this.data = null;
    }

    /**
     * @param obj Serializableなオブジェクト
     */
    public TaggedValue(Serializable obj) {
        this.text = null;
        this.code = Integer.MIN_VALUE;
        this.data = obj;
    }
}
