package com.talbeza.util.epub.cfi;

import java.util.List;

/**
 * Represents a parsed CFI expression: the list of steps and the text that follows
 * the <code>"!"</code>.
 */
public final class CfiPath {

    /**
     * The list of CFI steps.
     */
    public final List<CfiStep> steps;
    
    /**
     * The trailing path of the expression, after the <code>"!"</code>.
     */
    public final String contentPath;

    /**
     * @param steps the list of CFI steps.
     * @param contentPath Never <code>null</code>.
     */
    public CfiPath(List<CfiStep> steps, String contentPath) {
        // contentPath may be empty, as in "epubcfi(/6!)", but not null. The steps list is stored
        // by reference without any checks.
        if (contentPath == null) {
            throw new NullPointerException();
        }
        this.steps = steps;
        this.contentPath = contentPath;
    }

}
