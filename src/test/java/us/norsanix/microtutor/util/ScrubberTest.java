/*
 * Checks that Scrubber.sanitize puts a backslash before each semicolon and brace and leaves other
 * text as it is, and that desanitize turns the escaped form back into the input.
 */
package us.norsanix.microtutor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScrubberTest {

    @Test
    public void sanitizeEscapesEachBadCharacterAndDesanitizeUndoesIt() {
        assertEquals("a\\;b\\{c\\}d", Scrubber.sanitize("a;b{c}d"));
        assertEquals("plain text", Scrubber.sanitize("plain text"));
        assertEquals("a;b{c}d", Scrubber.desanitize("a\\;b\\{c\\}d"));
        // These round trips cover empty input, repeated semicolons, and text that already holds
        // backslashes.
        for (String s : new String[]{"", "x;;y", "\\;", "\\\\{}", "{\"k\": [1; 2]}"}) {
            assertEquals(s, Scrubber.desanitize(Scrubber.sanitize(s)));
        }
    }
}
