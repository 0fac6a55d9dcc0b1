package com.belvitro.view.state;

/**
 * A target whose activated state can be set and synced, tracked by id in {@link WeakViewCache}.
 */
interface StateTarget {
    void setActivated(boolean activated);

    void updateActivatedState(boolean activated);

    int getViewId();
}
