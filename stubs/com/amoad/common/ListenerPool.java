/*
 * Stand-in for the AMoAd ad SDK's internal ListenerPool (the SDK can't be had): a thread-safe set of
 * listeners, with only the members the project's com.amoad files call.
 */
package com.amoad.common;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerPool<T> {
    public interface Handler<T> {
        void handle(T listener);
    }

    private final CopyOnWriteArraySet<T> listeners = new CopyOnWriteArraySet<T>();

    public boolean add(T listener) {
        return listeners.add(listener);
    }

    public boolean remove(T listener) {
        return listeners.remove(listener);
    }

    public int size() {
        return listeners.size();
    }

    public void enumerateWithHandler(Handler<T> handler) {
        for (T listener : listeners) {
            handler.handle(listener);
        }
    }
}
