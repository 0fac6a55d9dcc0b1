package com.belvitro.view.state;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Map of ID to weakly referenced targets. Entries that were collected
 * or whose ID no longer matches are removed on lookup.
 */
final class WeakViewCache {
    /**
     * Keyed by view ID. Weak references let targets be garbage collected while they are still in
     * the map.
     */
    SparseArray<WeakReference<StateTarget>> entries = new SparseArray<WeakReference<StateTarget>>();

    /**
     * Find a target with a matching ID. Return {@code null} if no such target exists.
     * Remove the entry from the cache if it is no longer valid.
     */
    public final StateTarget getCachedById(int viewId) {
        WeakReference<StateTarget> entry = this.entries.get(viewId);
        StateTarget target = null;
        if (entry == null) {
            // Entry is not cached; return null.
        } else {
            target = entry.get();
            // A target whose ID changed since caching is treated like a collected one and evicted,
            // so later lookups for that ID miss.
            if (target == null || target.getViewId() != viewId) {
                this.entries.remove(viewId);
                target = null;
            }
        }
        return target;
    }
}
