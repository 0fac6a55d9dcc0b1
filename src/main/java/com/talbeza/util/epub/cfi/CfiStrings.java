package com.talbeza.util.epub.cfi;

/**
 * String helpers for CFI expressions.
 */
public final class CfiStrings {
    private static final String SPECIAL_CHARACTERS = "^[](),;=";

    private CfiStrings() {
    }

    /**
     * Escapes each CFI special character with '^', the form {@link CfiParser} reads back.
     */
    public static String escape(String text) {
        StringBuilder buffer = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                buffer.append('^');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
