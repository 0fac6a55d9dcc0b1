/*
 * Forward or backward movement through the content, independent of screen direction; opposite
 * swaps the two.
 */
package com.talbeza.android.nfbookreader;

/** 本(コンテンツ)を進める「方向」を表す概念。前進/後退に対応する。 */

public enum Step {
    /** 前進 */
    FORWARD,
    /** 後退 */
    BACKWARD;
    
    /** 反対方向を返す。 */
    public Step opposite() {
        Step opposite;
        
        switch (this) {
        case FORWARD:
            opposite = Step.BACKWARD;
            break;
        case BACKWARD:
            opposite = Step.FORWARD;
            break;
        default:
            // Unreachable while the enum has only these two constants.
            throw new AssertionError();
        }
        return opposite;
    }
}
