package com.talbeza.util.epub.cfi;

/**
 * Thrown when a CFI expression does not follow the grammar that {@link CfiParser} accepts.
 */
public class CFISyntaxException extends Exception {
    public CFISyntaxException() {
        super();
    }

    public CFISyntaxException(Throwable cause) {
        super(cause);
    }
}
