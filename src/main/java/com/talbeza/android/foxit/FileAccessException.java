package com.talbeza.android.foxit;

import java.io.IOException;

/**
 * Wraps an IOException met while reading the source of a document.
 */
public class FileAccessException extends FoxitException {
    public FileAccessException(IOException cause) {
        super(cause);
    }
}
