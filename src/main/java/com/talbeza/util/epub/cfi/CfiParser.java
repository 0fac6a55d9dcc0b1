package com.talbeza.util.epub.cfi;

import java.util.ArrayList;

/**
 * A utility class for parsing a CFI (Canonical Fragment Identifiers) expression. The accepted
 * form is:
 * <pre>
 * CFI = "epubcfi(", step, { step }, "!", rest, ")" ;
 * step = "/", index, [ "[", assertion, "]" ] ;
 * assertion = { char | escapedChar } ;
 * escapedChar = "^", char ;
 * index = digit, { digit } ;
 * </pre>
 */
public final class CfiParser {
    /**
     * Requires the "epubcfi(" prefix and ")" suffix, at least one step, and a '!'. Input with no
     * '!' falls through to the final throw, and a null cfi fails in startsWith.
     */
    public static CfiPath parse(String cfi) throws CFISyntaxException {
        if (!(cfi.startsWith("epubcfi(") && cfi.endsWith(")"))) {
            throw new CFISyntaxException();
        }
        // 8 is the length of "epubcfi(". The input "epubcfi()" leaves an empty expression, skips
        // the loop and throws.
        String pathExpression = cfi.substring(8, cfi.length() - 1);
        CfiParser parser = new CfiParser(pathExpression);
        ArrayList<CfiStep> steps = new ArrayList<CfiStep>();
        while (parser.position < parser.input.length()) {
            if (parser.input.charAt(parser.position) != '!') {
                // sem path step
                if (parser.position >= parser.input.length() || parser.input.charAt(parser.position) != '/') {
                    throw new CFISyntaxException();
                }
                parser.position++;
                // path index
                int pathIndex = parser.readIndex();
                // sem assertion
                String assertion = null;
                // The assertion is optional, but once '[' is read a closing ']' must follow.
                if (parser.position < parser.input.length() && parser.input.charAt(parser.position) == '[') {
                    parser.position++;
                    assertion = parser.readAssertion();
                    if (parser.position >= parser.input.length() || parser.input.charAt(parser.position) != ']') {
                        throw new CFISyntaxException();
                    }
                    parser.position++;
                }
                // add step
                steps.add(new CfiStep(pathIndex, assertion));
            } else {
                // sem localPath | contentPath
                if (steps.isEmpty()) {
                    // A '!' with no steps before it, as in "epubcfi(!/4)", is rejected.
                    throw new CFISyntaxException();
                }
                assert parser.input.charAt(parser.position) == '!';
                // Everything after the first '!' is kept as-is, including any further '!' and an
                // empty remainder.
                parser.position++;
                // the rest after '!' is kept as is
                String contentPath = parser.input.substring(parser.position);
                return new CfiPath(steps, contentPath);
            }
        }
        throw new CFISyntaxException();
    }
    
    /**
     * The input string to be parsed.
     */
    private final String input;
    
    /**
     * The position of the next character to read.
     */
    private int position;
    
    private CfiParser(String cfi) {
        if (cfi == null) {
            throw new NullPointerException();
        }
        this.input = cfi;
        this.position = 0;
    }
    
    /**
     * Reads the longest run of ASCII digits, so "007" gives 7. No digits gives an empty string,
     * and a value beyond int range fails parseInt; both become CFISyntaxException. An index of 0
     * passes here but is rejected by CfiStep with IndexOutOfBoundsException.
     */
    private int readIndex() throws CFISyntaxException {
        // index = digit, { digit }
        int start = position;
        while (position < input.length()) {
            char ch = input.charAt(position);
            if ('0' <= ch && ch <= '9') {
                position++;
            } else {
                break;
            }
        }
        String numberString = input.substring(start, position);
        try {
            return Integer.parseInt(numberString);
        } catch (NumberFormatException e) {
            throw new CFISyntaxException(e);
        }
    }
    
    /**
     * Stops before the first unescaped ']' without consuming it, leaving the check to the caller.
     * A caret is dropped and the next character is kept literally, so "a^]b" yields "a]b". A
     * trailing lone '^' throws.
     */
    private String readAssertion() throws CFISyntaxException {
        // assertion = { char | escapedChar }
        // escapedChar = "^", char
        StringBuilder buffer = new StringBuilder();
        while (position < input.length() && input.charAt(position) != ']') {
            if (input.charAt(position) == '^') {
                position++;
                if (position >= input.length()) {
                    throw new CFISyntaxException();
                }
            }
            buffer.append(input.charAt(position));
            position++;
        }
        return buffer.toString();
    }
    
    /**
     * Escapes text for use in a CFI expression. Reserved characters are escaped by prefixing them
     * with the caret (^).
     * @param text the plain text to be escaped.
     * @return escaped text that can be used for a CFI local name, char data of an assertion, or
     *     character data path terminal.
     */
    public static String escape(String text) {
        // pattern char = "[", "]", "^", ";", ",", "(", ")"
        return text.replaceAll("([\\[\\],;^\\(\\)])", "^$1");
    }
}
