package com.talbeza.android.nfbookreader;

/**
 * UIで利用する上下左右の方向を表す概念。
 * 本(コンテンツ)の前進/後退には対応しない。
 */

public enum Direction {
    /** 左 → 水平方向 */
    LEFT(true),
    /** 右 → 水平方向 */
    RIGHT(true),
    /** 上 → 垂直方向 */
    UP(false),
    /** 下 → 垂直方向 */
    DOWN(false),
    ;

    /** 水平方向か否かを表す。 */
    public final boolean horizontal;

    /** 
     * @param horizontal 水平方向なら<code>true</code>、垂直方向なら<code>false</code>
     */
    private Direction(boolean horizontal) {
        // LEFT and RIGHT are true and UP and DOWN false; PageProgressionDirection.isHorizontal
        // reads this value.
        this.horizontal = horizontal;
    }
}
