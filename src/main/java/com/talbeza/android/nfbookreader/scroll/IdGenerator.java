/*
 * Process-wide singleton holding two atomic counters, both starting at zero; getInstance returns
 * the instance created when the class loads.
 */
package com.talbeza.android.nfbookreader.scroll;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 各種タスク用ID生成クラス
 *
 */
public final class IdGenerator {
    AtomicInteger x = new AtomicInteger();
    AtomicInteger y = new AtomicInteger();

    private static IdGenerator instance = new IdGenerator();

    //コンストラクタはprivateとしシングルトンを利用
    private IdGenerator() { }

    public static IdGenerator getInstance() {
        return instance;
    }
}
