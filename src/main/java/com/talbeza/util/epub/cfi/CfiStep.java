package com.talbeza.util.epub.cfi;

/**
 * An item in CFI <code>path</code> expression.
 */
public final class CfiStep {
    /**
     * One-based integer, corresponding to the ordinal position of the item in a sequence of nodes.
     */
    public final int index;

    /**
     * Textual data matching the state and values of the target node(s), with the caret
     * (<code>^</code>) escapes removed. May be <code>null</code>.
     */
    public final String assertion;


    /**
     * @param index positive integer, corresponding to the ordinal position of the item in a
     *     sequence of nodes
     * @param assertion Textual data matching the state and values of a target node
     */
    public CfiStep(int index, String assertion) {
        // Indices are one-based, so 0 or below throws IndexOutOfBoundsException. A null assertion
        // is allowed and means the step had no brackets.
        if (index <= 0) {
            throw new IndexOutOfBoundsException();
        }
        this.index = index;
        this.assertion = assertion;
    }
}
