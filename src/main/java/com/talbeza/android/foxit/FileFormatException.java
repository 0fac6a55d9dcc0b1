/*
 * Signals an invalid file format with a fixed message and no cause.
 */
package com.talbeza.android.foxit;

public class FileFormatException extends FoxitException {
    public FileFormatException() {
        super("Invalid file format");
    }
}
