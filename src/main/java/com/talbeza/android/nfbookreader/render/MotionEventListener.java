/*
 * Callback that receives TouchEvent objects. Its nested forwarding class passes each event on to a
 * wrapped delegate and silently drops the event when the delegate is null, so subclasses can
 * adjust an event and then call super.
 */
package com.talbeza.android.nfbookreader.render;


public interface MotionEventListener {
    void onEvent(com.talbeza.android.nfbookreader.TouchEvent tapEvent);

    public static class ForwardingMotionListener implements MotionEventListener {
        protected final MotionEventListener delegate;

        public ForwardingMotionListener(final MotionEventListener delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public void onEvent(final com.talbeza.android.nfbookreader.TouchEvent tapEvent) {
            if (this.delegate != null) {
                this.delegate.onEvent(tapEvent);
            }
        }
    }
}
