package com.talbeza.android.nfbookreader.epub;

import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which pages have been resolved. When every page another
 * page waits for has been resolved, the listener is notified about it.
 */
final class DependencyTracker {
    public interface ReleaseListener extends EventListener {
        void onResolved(String url);
    }

    final Set<String> resolved = new HashSet<String>();  // Resolved pages.
    final Map<String, Set<String>> waiting = new HashMap<String, Set<String>>();
    ReleaseListener listener;

    public DependencyTracker() {
    }

    /**
     * Repeat calls for the same URL do nothing.
     */
    public void markResolved(String url) {
        if (!resolved.add(url)) {
            // Already resolved.
            return;
        }
        Iterator<Map.Entry<String, Set<String>>> it = waiting.entrySet().iterator();
        // Read once, so changing the listener during a callback does not affect this pass.
        ReleaseListener listener = this.listener;
        while (it.hasNext()) {
            Map.Entry<String, Set<String>> entry = it.next();
            Set<String> requirements = entry.getValue();
            requirements.remove(url);
            if (requirements.isEmpty()) {
                // Removed through the iterator, so each waiting page is reported exactly once,
                // when its last requirement resolves.
                it.remove();
                if (listener != null) {
                    listener.onResolved(entry.getKey());
                }
            }
        }
    }
}
