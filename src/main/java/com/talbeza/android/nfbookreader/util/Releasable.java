package com.talbeza.android.nfbookreader.util;

/**
 * このインターフェースを実装したクラスのインスタンスは不要になった時点で、リソースを解放するための
 * release() メソッドを呼び出す必要があります。
 * Closeable インターフェースと違い、例外が発生する可能性はありません。
 */
public interface Releasable {

    /**
     * Call this once the instance is no longer needed; it declares no checked exceptions.
     */
    void release();
}
