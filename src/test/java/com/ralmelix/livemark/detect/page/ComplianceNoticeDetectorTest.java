package com.ralmelix.livemark.detect.page;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComplianceNoticeDetectorTest {

    /**
     * The search windows reach the last byte of the data and never past it (unterminated bodies,
     * such as an image search result).
     */
    @Test
    public void windowsEndAtTheLastByte() {
        assertTrue(ComplianceNoticeDetector.containsCompliance("Records kept under 18 U.S.C. 2257".getBytes()));
        assertFalse(ComplianceNoticeDetector.containsCompliance("Section 2257 Notic".getBytes()));
    }
}
