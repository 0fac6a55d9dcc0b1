package com.talbeza.util.epub;

/**
 * Page progression directions of a book, as {@link Book#getSize()} returns them; 0 is undefined.
 */
public final class PageProgression {
    public static final int LEFT_TO_RIGHT = 1;
    public static final int RIGHT_TO_LEFT = 2;

    private PageProgression() {
    }
}
