/*
 * Converts between on-screen page sides (left, right or spread) and reading-order sides (verso,
 * recto or spread) for a given page progression direction. SPREAD maps to SPREAD in both
 * directions and ignores the direction. For LEFT and RIGHT, the screen direction is turned into a
 * forward or backward step and then into a page side. Going the other way, a step is mapped back
 * to the direction's primary or opposite side.
 */
package com.talbeza.android.nfbookreader.render;

import com.talbeza.android.nfbookreader.Direction;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.Step;

/** Position of a single or multiple pages related to page opening direction. */
public enum ScreenPageSide {
    /** 左ページ. */
    LEFT,
    /** 右ページ. */
    RIGHT,
    /** 見開きページ. */
    SPREAD;

    /**
     * Swaps left and right; a spread is its own opposite.
     */
    public final ScreenPageSide opposite() {
        switch (this) {
            case LEFT:   return RIGHT;
            case RIGHT:  return LEFT;
            case SPREAD: return SPREAD;
            default:     throw new AssertionError();
        }
    }

    /**
     * SPREAD returns before the progression direction is consulted; LEFT and RIGHT go through
     * pageDirection.toStep and then PageSide.fromDirection.
     */
    public final PageSide toPosition(PageProgressionDirection pageDirection) {
        Direction direction = null;
        switch (this) {
            case LEFT:   direction = Direction.LEFT; break;
            case RIGHT:  direction = Direction.RIGHT; break;
            case SPREAD: return PageSide.SPREAD;
        }
        return PageSide.fromDirection(pageDirection.toStep(direction));
    }

    /**
     * RECTO becomes a forward step and takes pageDirection.primary; VERSO becomes a backward step
     * and takes pageDirection.opposite. For example, with primary RIGHT, RECTO gives RIGHT and
     * VERSO gives LEFT.
     */
    public static ScreenPageSide fromPosition(PageSide position, PageProgressionDirection pageDirection) {
        Step step = null;
        switch (position) {
            case VERSO:  step = Step.BACKWARD; break;
            case RECTO:  step = Step.FORWARD; break;
            case SPREAD: return SPREAD;
        }
        Direction direction = null;
        switch (step) {
            case FORWARD:  direction = pageDirection.primary; break;
            case BACKWARD: direction = pageDirection.opposite; break;
            default: throw new AssertionError();
        }
        switch (direction) {
            case LEFT:  return LEFT;
            case RIGHT: return RIGHT;
            // A direction that is neither LEFT nor RIGHT yields null rather than an exception.
            default: return null;
        }
    }
}
