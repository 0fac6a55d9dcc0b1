/*
 * Lists the three reading directions, each tied to the UI Direction that moves forward through the
 * content. The constructor derives the reverse Direction, and toStep turns a UI direction into
 * FORWARD, BACKWARD or null.
 */
package com.talbeza.android.nfbookreader;

/** 本(コンテンツ)が展開していく方向(移動方向)を表す。 */

public enum PageProgressionDirection {
    /** 左から右。 */
    LEFT_TO_RIGHT(Direction.RIGHT),
    /** 右から左。 */
    RIGHT_TO_LEFT(Direction.LEFT),
    /** 上から下。 */
    TOP_TO_BOTTOM(Direction.DOWN),
    ;

    /** 前進方向。 */
    public final Direction primary;
    
    /** <code>primary</code>の反対方向。 */
    public final Direction opposite;
    
    /**
     * @param primary 前進方向
     */
    private PageProgressionDirection(Direction primary) {
        this.primary = primary;
        Direction opposite;
        switch (primary) {
        case LEFT:
            opposite = Direction.RIGHT;
            break;
        case RIGHT:
            opposite = Direction.LEFT;
            break;
        case UP:
            opposite = Direction.DOWN;
            break;
        case DOWN:
            opposite = Direction.UP;
            break;
        default:
            // Unreachable while Direction has only these four constants.
            throw new AssertionError();
        }
        this.opposite = opposite;
    }

    /**
     * <code>primary</code>で指定された<code>Direction</code>に対して
     * <code>Step.FORWARD</code>、<code>opposite</code>で指定された<code>Direction</code>に対して
     * <code>Step.BACKWARD</code>を返す。
     * それ以外の<code>Direction</code>が指定された場合はnullを返す。
     * @param direction 方向
     * @return 対応するStep
     */
    public Step toStep(Direction direction) {
        Step result;
        // Example: for RIGHT_TO_LEFT, LEFT gives FORWARD, RIGHT gives BACKWARD, and UP or DOWN
        // give null.
        if (direction == primary) {
            result = Step.FORWARD;
        } else if (direction == opposite) {
            result = Step.BACKWARD;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * 本(コンテンツ)が展開していく方向が水平方向か否かを返す。
     * @return 水平方向なら<code>true</code>、垂直方向なら<code>false</code>
     */
    public boolean isHorizontal() {
        // Reversing a direction never changes its axis, so both flags agree.
        assert (primary.horizontal == opposite.horizontal);
        return primary.horizontal;
    }
}
