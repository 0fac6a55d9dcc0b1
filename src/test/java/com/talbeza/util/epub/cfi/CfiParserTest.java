/*
 * Checks CfiParser on epubcfi expressions. The numbered steps before the indirection mark '!'
 * become CfiPath.steps, each with an index and an optional bracketed assertion. Everything after
 * '!' is kept unparsed as contentPath. Assertions use the circumflex as their escape character,
 * and the round trip through CfiStrings.escape checks this.
 */
package com.talbeza.util.epub.cfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CfiParserTest {
    @Test
    public void parsesStepsAssertionsAndContentPath() throws CFISyntaxException {
        // The circumflexes in chap^[1^] escape the inner brackets, so the assertion reads back as
        // chap[1].
        CfiPath path = CfiParser.parse("epubcfi(/6/4[chap^[1^]]!/4/2/1:3)");
        assertEquals(2, path.steps.size());
        assertEquals(6, path.steps.get(0).index);
        assertNull(path.steps.get(0).assertion);
        assertEquals(4, path.steps.get(1).index);
        assertEquals("chap[1]", path.steps.get(1).assertion);
        assertEquals("/4/2/1:3", path.contentPath);
    }

    @Test
    public void escapedAssertionReadsBack() throws CFISyntaxException {
        String title = "a[b](c),d;e=f^g";
        CfiPath path = CfiParser.parse("epubcfi(/6/2[" + CfiStrings.escape(title) + "]!)");
        assertEquals(title, path.steps.get(1).assertion);
    }

    @Test
    public void rejectsMalformedExpressions() {
        // Each string breaks one rule: no epubcfi( wrapper, an empty body, no step before '!', no
        // '!', a non-numeric index, an unclosed assertion, and a dangling escape with no closing
        // parenthesis.
        String[] malformed = {"/6/4!/2", "epubcfi()", "epubcfi(!/4)", "epubcfi(/6/4)", "epubcfi(/x!)",
                "epubcfi(/6[ab!)", "epubcfi(/6[a^"};
        for (String cfi : malformed) {
            try {
                CfiParser.parse(cfi);
                fail("accepted " + cfi);
            } catch (CFISyntaxException expected) {
            }
        }
    }
}
