/*
 * Signals a password-protected file that could not be opened, with a fixed message.
 */
package com.talbeza.android.foxit;

public class PasswordException extends FoxitException {
    public PasswordException() {
        super("Cannot open password-protected file");
    }
}
