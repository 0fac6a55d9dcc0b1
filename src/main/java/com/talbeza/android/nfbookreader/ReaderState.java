/*
 * Names the four states a book's loading can be in.
 */
package com.talbeza.android.nfbookreader;

/**
 * 本の読み込み状態です。
 */
public enum ReaderState {
    IDLE,
    LOADING,
    READY,
    CLOSED
}
