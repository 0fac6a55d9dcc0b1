/*
 * A base checked exception, built from either a message or a cause.
 */
package com.talbeza.android.foxit;

/**
 * Checked exceptions in Foxit API.
 */
public class FoxitException extends Exception {
    public FoxitException(String message) {
        super(message);
    }

    public FoxitException(Throwable cause) {
        super(cause);
    }
}
