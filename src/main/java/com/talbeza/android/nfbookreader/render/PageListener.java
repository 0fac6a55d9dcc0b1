package com.talbeza.android.nfbookreader.render;

import com.talbeza.android.nfbookreader.Overlay;

/**
 * ページからの通知を受け取るリスナー
 */
public interface PageListener {
    /**
     * Receives a message.
     * @param label the message
     */
    void onMessage(String label);

    /**
     * Receives an event.
     * @param event pair of objects
     */
    void onEvent(PagePair event);

    /**
     * Immutable struct of a pair of overlays with a label.
     */
    final class PagePair {
        /**
         * Any of these may be null; nothing here checks them.
         */
        public final Overlay before;
        public final Overlay after;
        public final String label;

        public PagePair(Overlay before, Overlay after, String label) {
            this.before = before;
            this.after = after;
            this.label = label;
        }
    }

    /**
     * A class that passes every message to the associated PageListener, if any.
     */
    class ForwardingPageListener implements PageListener {
        protected final PageListener delegate;

        /**
         * delegate may be null, and every forwarded call then does nothing.
         */
        protected ForwardingPageListener(PageListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onEvent(PagePair event) {
            if (delegate != null) {
                delegate.onEvent(event);
            }
        }

        @Override
        public final void onMessage(String message) {
            // Final, so subclasses can change only how onEvent is forwarded.
            if (delegate != null) {
                delegate.onMessage(message);
            }
        }
    }
}
