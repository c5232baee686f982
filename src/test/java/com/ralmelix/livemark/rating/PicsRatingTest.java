/*
 * Parses a PICS label that carries two SafeSurf ratings and checks that the sex score read from it
 * comes out as 0.11.
 */
package com.ralmelix.livemark.rating;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PicsRatingTest {

    @Test
    public void safeSurfLabelsAreScored() {
        PicsRating rating = new PicsRating("(PICS-1.1 \"http://www.classify.org/safesurf/\" l on \"2005.01.01T00:00-0000\" r (SS~000 1 SS~002 5))");
        assertEquals(0.11f, rating.getSex(), 0.0001f);
    }
}
