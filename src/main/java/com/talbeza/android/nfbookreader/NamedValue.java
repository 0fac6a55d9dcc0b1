/*
 * Mutable holder pairing a name with an int, with public unchecked fields.
 */
package com.talbeza.android.nfbookreader;

/** 
 * 名前付きint値。
 */

public final class NamedValue {
    @SuppressWarnings("javadoc")
    public String name;
    @SuppressWarnings("javadoc")
    public int value;
}
