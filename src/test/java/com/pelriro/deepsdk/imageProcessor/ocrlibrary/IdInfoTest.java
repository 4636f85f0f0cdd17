/*
 * Checks that IdInfo keeps a spaced ID line ending in X as its digits alone, and that a wrong last
 * character or a short line is rejected and leaves the kept ID unchanged. It also checks
 * OcrEngine.validIdNumber on an ID number and on plain text.
 */
package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdInfoTest {
    @Test
    public void acceptsAnIdLineAndKeepsItOverOtherText() {
        IdInfo idInfo = new IdInfo();
        assertTrue(idInfo.setId("1101 0519 4912 3100 2X"));
        assertEquals("11010519491231002X", idInfo.getId());
        assertFalse(idInfo.setId("11010519491231002Y"));
        assertFalse(idInfo.setId("1101051949123100"));
        assertEquals("11010519491231002X", idInfo.getId());
        assertTrue(OcrEngine.validIdNumber("110105194912310021"));
        assertFalse(OcrEngine.validIdNumber("hello"));
    }
}
