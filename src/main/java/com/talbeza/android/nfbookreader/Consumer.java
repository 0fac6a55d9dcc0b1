package com.talbeza.android.nfbookreader;

/**
 * Interface for a callback that is invoked by CallbackHandler with the payload of an arrived Message.
 */
public interface Consumer<T> {

    /**
     * Invoked by CallbackHandler when a Message has arrived with supplied object as its payload.
     */
    void accept(T payload);

}
